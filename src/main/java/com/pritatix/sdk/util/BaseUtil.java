/*
 * Thin wrappers over Android logging, plus a channel-number check that tests a string prefix.
 */
package com.pritatix.sdk.util;

import android.util.Log;

public class BaseUtil {

    public static void logDebugMsg(String tag, String msg) {
        // String.valueOf turns a null message into the text "null", so the log call always gets
        // text.
        Log.d(tag, String.valueOf(msg));
    }

    public static void logErrorMsg(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * 官方渠道：渠道号以 "10" 开头
     */
    public static boolean isOfficial(String channelNo) {
        return channelNo != null && channelNo.startsWith("10");
    }
}
