/*
 * Looks up resources by name in the app's package at runtime.
 */
package com.pritatix.sdk.util;

import android.content.Context;

public class ResUtil {

    public static int getResId(Context context, String type, String name) {
        // getIdentifier returns 0 when no resource matches the name and type.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String getString(Context context, String name) {
        return context.getString(getResId(context, "string", name));
    }
}
