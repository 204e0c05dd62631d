/*
 * Saves a string value in a named SharedPreferences file through SharedPreferencesUtil.
 */
package com.pritatix.sdk.util;

import android.content.Context;

public class PreferencesUtil {

    public static void savePreferences(Context context, String fileName, String key, String value) {
        SharedPreferencesUtil.put(context, fileName, key, value);
    }
}
