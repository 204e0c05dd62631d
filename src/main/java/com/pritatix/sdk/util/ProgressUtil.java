/*
 * Keeps at most one ProgressDialog in a static field, because showing a new tip first dismisses
 * the current one.
 */
package com.pritatix.sdk.util;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * 加载提示框
 */
public class ProgressUtil {

    private static ProgressDialog sProgressDialog;

    public static void showTipSupportCancelable(Activity activity, String msg, boolean cancelable) {
        dismiss();
        try {
            sProgressDialog = new ProgressDialog(activity);
            sProgressDialog.setMessage(msg);
            sProgressDialog.setCancelable(cancelable);
            // Touches outside the dialog never cancel it; only the back key does, and only when
            // cancelable is true.
            sProgressDialog.setCanceledOnTouchOutside(false);
            sProgressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void dismiss() {
        try {
            if (sProgressDialog != null && sProgressDialog.isShowing()) {
                sProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The field is cleared even if dismiss throws, so the next show starts fresh and the old
        // dialog's Activity is not held.
        sProgressDialog = null;
    }
}
