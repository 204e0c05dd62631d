/*
 * Reads the app's manifest meta-data through the package manager. Values come back as strings or
 * booleans, and a missing key or failed lookup gives "" or the caller's default instead of an
 * exception.
 */
package com.pritatix.sdk.util;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ApkUtil {

    private static Bundle getMetaData(Activity activity) throws PackageManager.NameNotFoundException {
        ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
        // A manifest without a meta-data section becomes an empty Bundle, so callers can look up
        // keys without a null check.
        return info.metaData == null ? new Bundle() : info.metaData;
    }

    /**
     * application meta-data，无此项返回""
     */
    public static String getMetaDataString(Activity activity, String key) {
        try {
            Object value = getMetaData(activity).get(key);
            return value == null ? "" : String.valueOf(value);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean getMetaDataBoolean(Activity activity, String key, boolean defaultValue) {
        try {
            return getMetaData(activity).getBoolean(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }
}
