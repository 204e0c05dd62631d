/*
 * A singleton runs an IP check against the service named by the config entry
 * plug.ipCheck.checkUrl. Run needs the init Activity and a non-blank URL. It fetches the device IP
 * asynchronously, then posts the IP and the game to the URL on a new thread. On a "refuse" status
 * it shows a non-cancelable dialog on the UI thread whose button ends the process. G5 returns the
 * fixed salt.
 */
package com.pritatix.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Process;

import com.pritatix.sdk.business.helper.DeviceIpHelper;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.HttpUtils;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.PropertiesUtil;
import com.pritatix.sdk.util.ResUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * ip检测：把设备ip和游戏发给配置 ipCheck.checkUrl 的检测服务，ip被拒绝时提示并退出
 */
public class SocketHelper {

    /**
     * The value G5 returns, described as a salt for account md5.
     */
    private static final String SALT = "#pritatix_account_salt#";

    private static class SocketHelperHolder {
        private static final SocketHelper INSTANCE = new SocketHelper();
    }

    public static SocketHelper getInstance() {
        return SocketHelperHolder.INSTANCE;
    }

    /**
     * 账号md5加盐
     */
    public static String G5() {
        return SALT;
    }

    public void Run() {
        final Activity activity = SdkConfigManager.getInstanse().getActivity();
        final String checkUrl = String.valueOf(SdkConfigManager.getInstanse().getPlugConfig("ipCheck").get("checkUrl"));
        // Run does nothing when no Activity is known or the URL is blank.
        if (activity == null || PreCheck.isAnyBlankOrNull(checkUrl)) {
            return;
        }
        // "0" is passed as-is; the callback's string is parsed below as JSON with an "ip" field.
        DeviceIpHelper.getInstance().getDeviceIPAsync(activity, "0", new Callable<String>() {
            @Override
            public void call(final String ipResult) {
                // The blocking HTTP post runs on its own thread rather than the thread that
                // delivered the IP.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Map<String, String> params = new HashMap<>();
                            // optString gives "" when the key is absent; a result that is not JSON
                            // throws and is caught below.
                            params.put("ip", new JSONObject(ipResult).optString("ip"));
                            params.put("game", PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME));
                            String result = HttpUtils.post(checkUrl, params);
                            BaseUtil.logDebugMsg(ConstantUtil.TAG, "ip检测结果：" + result);
                            // Stops on the network-error marker or any status other than "refuse";
                            // a reply that is not JSON throws and is caught.
                            if (result.contains(HttpUtils.NET_ERROR) || !"refuse".equals(new JSONObject(result).optString("status"))) {
                                return;
                            }
                            // The dialog must be built and shown on the UI thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Not cancelable, so only the button closes it, and the button
                                    // kills the process.
                                    new AlertDialog.Builder(activity).setTitle(ResUtil.getString(activity, "lt_remind_text")).setMessage(ResUtil.getString(activity, "lt_ip_abnormal_msg")).setCancelable(false).setPositiveButton(ResUtil.getString(activity, "lt_confirm_text"), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            Process.killProcess(Process.myPid());
                                        }
                                    }).show();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
    }
}
