/*
 * A singleton shows a blocking notice when the config entry plug.urgentNotice has switch set to
 * "1". The dialog shows the configured title and content, cannot be cancelled, and its confirm
 * button kills the process. urgentNotice returns true when it shows the dialog so the caller can
 * stop its normal flow.
 */
package com.pritatix.sdk.business.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Process;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.util.ResUtil;

import java.util.Map;

/**
 * 紧急公告：配置 urgentNotice.switch 为 1 时弹出公告
 */
public class UrgentNoticeHelper {

    private static class UrgentNoticeHolder {
        private static final UrgentNoticeHelper INSTANCE = new UrgentNoticeHelper();
    }

    public static UrgentNoticeHelper getInstance() {
        return UrgentNoticeHolder.INSTANCE;
    }

    /**
     * @return true 已弹出紧急公告
     */
    public boolean urgentNotice(Activity activity) {
        Map<String, Object> config = SdkConfigManager.getInstanse().getPlugConfig("urgentNotice");
        // Only the exact text "1" passes; a missing switch becomes "null" and returns false.
        if (!"1".equals(String.valueOf(config.get("switch")))) {
            return false;
        }
        // A missing title or content is shown as the text "null" through String.valueOf.
        new AlertDialog.Builder(activity).setTitle(String.valueOf(config.get("title"))).setMessage(String.valueOf(config.get("content"))).setCancelable(false).setPositiveButton(ResUtil.getString(activity, "lt_confirm_text"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Process.killProcess(Process.myPid());
            }
        }).show();
        // Returns as soon as the dialog is shown, before the user presses anything.
        return true;
    }
}
