/*
 * Reports a one-time activation event. Activate switches to the UI thread of the given Activity
 * and reads a flag kept in shared preferences. Only while that flag is still 0 does it call
 * doActivate, either at once or after a delay. doActivate sets the flag to 1 before sending the
 * event log and the ShushuLogHelper report. The delay is 3000 ms unless the "activateLog" plugin
 * config supplies a "delayTime" when the shared instance is built.
 */
package com.pritatix.sdk.business.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.business.shushu.ShushuLogHelper;
import com.pritatix.sdk.util.ExceptionReportUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.PropertiesUtil;
import com.pritatix.sdk.util.SharedPreferencesUtil;

import java.util.Map;

public class ActivateLogHelper {

    private static final long DELAY_TIME = 3000;//延迟时间
    private long mDelayTime = DELAY_TIME;
    public static final String LOGMONITOR_ACTIVATE_TYPE = "1";//激活日志tag

    public static ActivateLogHelper getInstance() {
        return ActivateLogHolder.INSTANCE;
    }

    private static class ActivateLogHolder {
        private static final ActivateLogHelper INSTANCE = new ActivateLogHelper();
    }

    public ActivateLogHelper() {
        try {
            Map<String, Object> config = SdkConfigManager.getInstanse().getPlugConfig("activateLog");
            String delayTime = String.valueOf(config.get("delayTime"));
            // A non-numeric delayTime makes parseLong throw, and a missing config makes config.get
            // throw; in both cases the catch keeps the 3000 ms default.
            if (!PreCheck.isAnyBlankOrNull(delayTime)) {
                mDelayTime = Long.parseLong(delayTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 激活日志打点，仅在首次调用时上报
     *
     * @param context
     * @param needDelay true 延迟上报
     *                  false 立即上报
     */
    public void Activate(final Context context, final boolean needDelay) {
        try {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int activateReportedType = (int) SharedPreferencesUtil.get(context, "activate_report_file", "activate_reported_type", 0);
                        // 0 means not yet reported; doActivate writes 1, so every later call skips
                        // both branches.
                        if (activateReportedType == 0) {
                            if (needDelay) {
                                // This Handler is created on the UI thread, so the delayed
                                // doActivate also runs on that thread, mDelayTime ms later.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        doActivate(context);
                                    }
                                }, mDelayTime);
                            } else {
                                doActivate(context);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    private void doActivate(Context context) {
        try {
            // The flag is written before the reports, so if either send throws, the activation
            // still counts as done and is not retried.
            SharedPreferencesUtil.put(context, "activate_report_file", "activate_reported_type", 1);
            String project = PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME);
            String type = PropertiesUtil.getPropertiesValue(PropertiesUtil.CHANNEL_TYPE);
            //日志打点
            ExceptionReportUtil.eventLog((Activity) context, true, LOGMONITOR_ACTIVATE_TYPE, "", project, type);
            //数数打点
            ShushuLogHelper.getInstance().activateReport((Activity) context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
