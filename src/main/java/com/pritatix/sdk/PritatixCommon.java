/*
 * Bootstraps the SDK on an activity: initSDk records the activity and the channel and game values,
 * fills SdkConfigManager with service URLs, resolves the device OAID, then requests remote
 * configuration, whose result comes back through onConfigSDK on the UI thread. Result 1 runs
 * afterGetConfig, which starts the environment, IP, logging, plugin and token helpers, loads the
 * sensitive-app list and, unless an urgent notice is shown, notifies the Observable's observers
 * with no argument. Result 2 reports false to the constructor callback and shows a blocking dialog
 * whose button kills the process. The plugin callback methods forward ids to PlugManager. The
 * private steps and onConfigSDK read mActivity and mChannelNo, which stay null until initSDk sets
 * them.
 */
package com.pritatix.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Process;

import com.pritatix.sdk.business.helper.ActivateLogHelper;
import com.pritatix.sdk.business.helper.DeviceIpHelper;
import com.pritatix.sdk.business.helper.UrgentNoticeHelper;
import com.pritatix.sdk.business.shushu.ShushuLogHelper;
import com.pritatix.sdk.callback.CallBackService;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.callback.IPritaTixCallback;
import com.pritatix.sdk.plug.PlugManager;
import com.pritatix.sdk.plug.helper.NeDeviceSdkHelper;
import com.pritatix.sdk.util.AesUtil;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.CheckAndUpdateProtocolUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.DateUtil;
import com.pritatix.sdk.util.HttpUtils;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.PhoneUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.PreferencesUtil;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.util.SetTestEnvUtil;
import com.pritatix.sdk.util.SharedPreferencesUtil;

import java.util.Date;
import java.util.Map;
import java.util.Observable;

/**
 * sdk对外基础功能
 *
 */
public class PritatixCommon extends Observable implements CallBackService {

    private String mGame;
    private Activity mActivity;
    /**
     * Channel number from SdkConfigManager; a value starting with "31" skips both the protocol
     * version check and the IP check.
     */
    private String mChannelNo;
    /**
     * May be null; onConfigSDK checks it before use and calls it only on the result-2 path.
     */
    private Callable<Boolean> mCallback;//结果回调

    public PritatixCommon(Callable<Boolean> callback) {
        this.mCallback = callback;
    }

    /**
     * mChannelNo and mGame must be read first: initUrl builds URLs from mGame and picks pay URLs
     * by mChannelNo, and the config callback reads mChannelNo.
     */
    public void initSDk(Activity activity) {
        this.mActivity = activity;
        mChannelNo = SdkConfigManager.getInstanse().getChannelNo();
        mGame = SdkConfigManager.getInstanse().getGame();

        initUrl();
        setOaid(mActivity);
        handleConfig();

        PhoneUtil.getNotchRectSize(mActivity, mActivity.getWindow(), null);
    }

    //获取配置
    private void handleConfig() {
        // Whether this callback fires before or after savePreConfig depends on initConfig;
        // savePreConfig does not use the config result.
        SdkConfigManager.getInstanse().initConfig(mActivity, new Callable<Integer>() {
            @Override
            public void call(Integer result) {
                onConfigSDK(result);
                // For example, channel "3101" skips the protocol version check, while "1201" runs
                // it.
                if (!mChannelNo.startsWith("31")) {
                    CheckAndUpdateProtocolUtil.getInstance().checkVersion(mActivity);
                }

            }
        });
        savePreConfig();
    }


    /**
     * 配置回调
     */

    public void onConfigSDK(final int result) {
        // Posting to the UI thread means the dialog and the later helpers run there, whatever
        // thread initConfig calls back on.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any result other than 1 or 2 does nothing: no observers are notified and
                // mCallback is not called.
                if (result == 1) {
                    SdkConfigManager.getInstanse().setDarkMode(PhoneUtil.isSupportDarkMode(mActivity));
                    BaseUtil.logDebugMsg(ConstantUtil.TAG,"深色模式开关：" + PhoneUtil.isSupportDarkMode(mActivity));
                    afterGetConfig();
                } else if (result == 2) { //配置-包名/渠道检测
                    if (mCallback != null) {
                        mCallback.call(false);
                    }
                    BaseUtil.logDebugMsg(ConstantUtil.TAG,"");
                    // The dialog cannot be cancelled, so its confirm button is the only way out,
                    // and it ends this app's process.
                    new AlertDialog.Builder(mActivity).setTitle(ResUtil.getString(mActivity, "lt_package_abnormal_text")).setMessage(ResUtil.getString(mActivity, "lt_package_abnormal_msg")).setCancelable(false).setPositiveButton(ResUtil.getString(mActivity, "lt_confirm_text"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            //包异常，杀进程
                            Process.killProcess(Process.myPid());

                        }
                    }).show();
                }
            }
        });
    }

    /**
     * All steps share one try, so an exception in any step skips the remaining ones, including the
     * observer notification, and is only printed.
     */
    private void afterGetConfig() {
        try {
            //设置测试环境
            SetTestEnvUtil.getInstance().setSdkEnv(mActivity, true);
            //获取渠道ip
            DeviceIpHelper.getInstance().initDeviceIp(mActivity);
            // Activation logging waits until the IPv6 lookup calls back, whatever object that
            // callback receives.
            DeviceIpHelper.getInstance().initIPv6(new Callable() {
                @Override
                public void call(Object o) {
                    ActivateLogHelper.getInstance().Activate(mActivity, true);
                }
            });

            // 数数
            ShushuLogHelper.getInstance().initShushu(mActivity);

            //初始化插件
            PlugManager.getInstance().initOnActivity(mActivity);

            NeDeviceSdkHelper.getInstanse().initYdToken(mActivity);


            //敏感应用检测
            getAppInfoConfig();

            //检测IP
            checkIp();

            // When an urgent notice is shown, this call never notifies observers, so anything
            // waiting on them does not continue.
            if (UrgentNoticeHelper.getInstance().urgentNotice(mActivity)) {
                BaseUtil.logDebugMsg(ConstantUtil.TAG,"开启了紧急公告");
                return;
            }

            // Observable skips notifyObservers unless setChanged was called first.
            setChanged();
            notifyObservers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * mGame being numeric or not picks the member and account URLs, and the channel picks the pay
     * URLs. Any exception stops the remaining setters and is only printed.
     */
    private void initUrl() {
        try {
            SdkConfigManager.getInstanse().setLogmonitorUrl(AesUtil.decrypt(""));
            if (PreCheck.isNum(mGame)) {
                SdkConfigManager.getInstanse().setMemberUrl(AesUtil.decrypt(""));
                SdkConfigManager.getInstanse().setAccountUrl(AesUtil.decrypt(""));
            } else {
                SdkConfigManager.getInstanse().setMemberUrl(AesUtil.decrypt(""));
                SdkConfigManager.getInstanse().setAccountUrl(AesUtil.decrypt(""));
            }
            SdkConfigManager.getInstanse().setSurveyUrl(AesUtil.aesDecrypt(""));
            SdkConfigManager.getInstanse().setAdsUrl(AesUtil.decrypt(""));
            SdkConfigManager.getInstanse().setSkyeyeUrl(AesUtil.decrypt(""));
            SdkConfigManager.getInstanse().setSdkLogUrl(AesUtil.decrypt(""));
            // The third-party login host embeds mGame directly between fixed host parts.
            SdkConfigManager.getInstanse().setLoginChannelUrl("https://login"+mGame+"auth.vendor.example");//第三方渠道登录

            // Official channels get decrypted pay URLs; other channels get pay URLs built by
            // appending mGame to fixed prefixes.
            if (BaseUtil.isOfficial(mChannelNo)) {
                SdkConfigManager.getInstanse().setPayUrl(AesUtil.decrypt(""));
                SdkConfigManager.getInstanse().setLtPayUrl(AesUtil.decrypt(""));
            } else {
                SdkConfigManager.getInstanse().setPayUrl("https://pay"+mGame+"");
                SdkConfigManager.getInstanse().setLtPayUrl("https://ltpay"+mGame+"");
            }

            // The backup pay, help and node URLs are set the same way for every channel.
            SdkConfigManager.getInstanse().setBackupLtPayUrl(AesUtil.decrypt(""));
            SdkConfigManager.getInstanse().setHelpUrl(AesUtil.decrypt(""));
            SdkConfigManager.getInstanse().setNodeUrl(AesUtil.decrypt(""));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 按插件配置 ipCheck.isNeedCheck 为 1 时启动 ip 检测（31 开头渠道除外） */
    private void checkIp(){
        // String.valueOf turns a missing key into the text "null", which fails the "1" comparison,
        // so when the entry is absent the check is off.
        String isNeedCheckValue = String.valueOf(SdkConfigManager.getInstanse().getPlugConfig("ipCheck").get("isNeedCheck")) ;
        if(!PreCheck.isAnyBlankOrNull(isNeedCheckValue) && "1".equals(isNeedCheckValue) && !this.mChannelNo.startsWith("31")) {
            SocketHelper.getInstance().Run();
        }
    }

    /**
     * 获取敏感app信息
     */
    private void getAppInfoConfig() {
        try {
            // The cache lasts one day: if the stored date equals today's compact date string, the
            // stored list is reused; an older or missing date triggers a new request.
            String violationDate = String.valueOf(SharedPreferencesUtil.get(mActivity, "violation_app_info_file", "violation_app_info_date", ""));
            if (!PreCheck.isAnyBlank(violationDate) && DateUtil.getDateStrCompact(new Date()).equals(violationDate)) {
                String appInfoList = String.valueOf(SharedPreferencesUtil.get(mActivity, "violation_app_info_file", "violation_app_info_list", ""));
                // A parse failure here falls to the outer catch, which means neither setAppInfo
                // nor the network request runs on this start.
                Map<String, String> appInfo = (Map<String, String>) JsonUtil.getInstance().fromJson(appInfoList, Map.class);
                SdkConfigManager.getInstanse().setAppInfo(appInfo);
                return;
            }

            // The request is asynchronous: the method returns at once, and setAppInfo runs later
            // inside the callback.
            HttpUtils.asyncGet(AesUtil.decrypt(""), "", new Callable<String>() {
                @Override
                public void call(String appInfoList) {
                    Map<String, String> appInfo = null;
                    // Blank replies and replies containing HttpUtils.NET_ERROR leave the cache
                    // untouched, so the next start retries.
                    if (PreCheck.isAnyBlank(appInfoList) || appInfoList.contains(HttpUtils.NET_ERROR)) {
                        BaseUtil.logDebugMsg(ConstantUtil.TAG,"");
                        return;
                    }

                    try {
                        appInfo = (Map<String, String>) JsonUtil.getInstance().fromJson(appInfoList, Map.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A failed parse leaves appInfo null, so nothing is cached or applied.
                    if (appInfo == null) {
                        return;
                    }

                    String date = DateUtil.getDateStrCompact(new Date());
                    // The list is written before the date, so a date that matches today is only
                    // stored once that day's list has been saved.
                    SharedPreferencesUtil.put(mActivity, "violation_app_info_file", "violation_app_info_list", appInfoList);
                    SharedPreferencesUtil.put(mActivity, "violation_app_info_file", "violation_app_info_date", date);
                    SdkConfigManager.getInstanse().setAppInfo(appInfo);
                }
            });
        } catch (Exception e) {
            BaseUtil.logDebugMsg(ConstantUtil.TAG,"");
            e.printStackTrace();
        }
    }

    public void savePreConfig() {
        // Stores the current device language under "preConfig"; handleConfig calls this right
        // after starting the config request.
        PreferencesUtil.savePreferences(this.mActivity, "preConfig", "language", PhoneUtil.getLanguage(this.mActivity));
    }

    //插件回调
    public void registerCallBack(String id, IPritaTixCallback callback) {
        // Registering an id is followed by a login for the same id.
        PlugManager.getInstance().register(id);
        PlugManager.getInstance().login(id);
    }

    public void loginCallBack(String id, IPritaTixCallback callback) {
        PlugManager.getInstance().login(id);
    }

    public void payCallBack(String id, IPritaTixCallback callback) {
        PlugManager.getInstance().pay(id);
    }

    public void cancelCallBack(String id, IPritaTixCallback callback) {

    }

    public void quitCallBack(String id, IPritaTixCallback callback) {

    }

    public void logoutCallBack(String id, IPritaTixCallback callback) {
        PlugManager.getInstance().logout(id);
    }

    /**
     * Resolves the OAID in three tiers: it returns if SdkConfigManager already holds something
     * other than the initial marker; otherwise it reuses the value cached in preferences;
     * otherwise it asks PhoneUtil.getOAID asynchronously.
     */
    private static void setOaid(final Context context) {
        try {
            if (!"lt_init_oaid_memory_value".equals(SdkConfigManager.getInstanse().getOaid())) {
                return;
            }

            // The default marker tells "never cached" apart from a cached empty string. A cached
            // empty string counts as a real value and is reused.
            String oaid = String.valueOf(SharedPreferencesUtil.get(context, "device_id_cache_file", "device_id_cache_oaid", "lt_init_oaid_file_value"));
            if (!"lt_init_oaid_file_value".equals(oaid)) {
                SdkConfigManager.getInstanse().setMoaid(oaid);
                return;
            }

            PhoneUtil.getOAID(context, new Callable() {
                @Override
                public void call(Object result) {
                    try {
                        if (result instanceof Map) {
                            Map<String, Object> oaidMap = (Map<String, Object>) result;

                            String newOaid = String.valueOf(oaidMap.get("oaid"));
                            // The unboxing throws if "oaidCode" is missing or is not an Integer;
                            // the catch then sets an empty OAID in memory without caching it.
                            int oaidCode = (Integer) oaidMap.get("oaidCode");

                            SdkConfigManager.getInstanse().setMoaid(newOaid);
                            SdkConfigManager.getInstanse().setOaidCode(oaidCode);

                            // A -1001 result is applied in memory but not cached, so the next
                            // start queries again.
                            if (oaidCode != -1001) {
                                SharedPreferencesUtil.put(context, "device_id_cache_file", "device_id_cache_oaid", newOaid);
                            }
                            BaseUtil.logDebugMsg(ConstantUtil.TAG,"设置oaid为：" + newOaid);
                            return;
                        }
                        // A result that is not a Map sets and caches an empty OAID, and later
                        // starts reuse it instead of querying.
                        SdkConfigManager.getInstanse().setMoaid("");
                        SharedPreferencesUtil.put(context, "device_id_cache_file", "device_id_cache_oaid", "");

                    } catch (Exception e) {
                        e.printStackTrace();
                        SdkConfigManager.getInstanse().setMoaid("");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
