/*
 * Collects device, app and user attributes and sends analytics events as JSON form posts to two
 * endpoints, one for SDK events and one for game events. Each public report method builds a small
 * JSON payload and passes it to sdkReport, which, when the SDK switch is on, sends one event
 * through eventReport and then flushes SDK events queued in a local file through batchReport. Game
 * events go through gameReport, which queues them in a second file when no app id or URL is known;
 * pushGameReport later sends that file as one batch. Single and batch sends run on one shared
 * static thread pool and end in doReport, which retries failed posts. initShushu has to run first:
 * until it does, the switch is off and every SDK event is dropped.
 */
package com.pritatix.sdk.business.shushu;

import android.app.Activity;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.SocketHelper;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.util.AesUtil;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.DateUtil;
import com.pritatix.sdk.util.FileUtil;
import com.pritatix.sdk.util.HttpUtils;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.MD5Util;
import com.pritatix.sdk.util.PhoneUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.PropertiesUtil;
import com.pritatix.sdk.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ShushuLogHelper {

    private static final String TAG = "com.pritatix.sdk.shushu";
    /**
     * Each queue file holds a JSON array of strings, one per event, each string itself a JSON
     * object written by saveReportDataToLocal. sdkDelayReport fills this file and
     * pushSDKDelayReport flushes it.
     */
    private static final String SDK_SAVE_SHUSHU_DATA = "sdk_shushu_report.txt";
    /**
     * gameReport fills this file when it has no app id or URL, and pushGameReport flushes it once
     * initShushu has loaded the game pair.
     */
    private static final String GAME_SAVE_SHUSHU_DATA = "game_shushu_report.txt";

    /**
     * Set by userSet and cleared by userUnset. getUserId and getCommonParams read it, and a null
     * value gives empty account fields.
     */
    private UserBean mUserBean;
    /**
     * Static, so every instance shares one pool. eventReport or batchReport creates it on the
     * first send.
     */
    private static ThreadPoolExecutor mExecutor = null;
    /**
     * Game app id and URL, read from the "shushu" plugin config in initShushu. gameReport can
     * replace them for one event.
     */
    private String mGameAppId;
    private String mGameReportUrl;
    /**
     * Start from the constructor defaults, and initShushu overrides each one only when the config
     * value is not blank.
     */
    private String mSdkAppId;
    private String mSdkReportUrl;
    /**
     * The raw IMEI is kept and encrypted at each use. The Android id, MAC and Bluetooth MAC are
     * stored already encrypted.
     */
    private String mImei;
    private String mAndroidId;
    /**
     * initShushu turns this on unless the config value is "2". It gates sdkReport, userSet and
     * userUnset, but not gameReport or pushGameReport.
     */
    private boolean sdkReportSwitch = false;//sdk上报开关，默认关闭

    /**
     * Read in the constructor. A numeric value selects the alternate SDK endpoint, and "wd"
     * selects other IMEI and MAC readers in getBasicData.
     */
    private String mGame;
    private String mChannelNo;
    private String mMedia;
    private String mSdkVersion;
    private String mOsVersion;
    private String mDeviceName;
    private String mMac;
    private String mBlueToothMac;
    private String mResolution;
    /**
     * Starting reTry count that both single and batch sends pass to doReport.
     */
    private static int TIMES_PUSH = 3;
    /**
     * Makes getBasicData read device data once per instance.
     */
    private boolean hasGetBasicData = false;
    /**
     * Default SDK app ids. The constructor picks the second one when the game code is numeric.
     */
    private static final String SDK_APP_ID = "YOUR_SDK_APP_ID";
    private static final String JYS_SDK_APP_ID = "YOUR_JYS_SDK_APP_ID";
    /**
     * Blocks a second flush of the SDK file while one batch is in flight. The batch callback or
     * the catch in pushSDKDelayReport clears it.
     */
    private boolean mIsPushSDKLocalData = false;//是否正在上报SDK本地数据
    /**
     * 防止多次上报首登
     */
    private static final String SHUSHU_FIRST_LOGIN_KEY = "shushu_first_login";


    /**
     * The JVM initializes this holder, and so INSTANCE, once, on the first getInstance call. The
     * constructor is public, so other instances can still be made, but they share the static
     * executor.
     */
    private static class ShushuLogHolder {
        private static final ShushuLogHelper INSTANCE = new ShushuLogHelper();
    }

    public static ShushuLogHelper getInstance() {
        return ShushuLogHolder.INSTANCE;
    }

    /**
     * Starts from the default SDK app id and decrypted URL. A numeric game code switches to the
     * alternate pair. initShushu may later replace either value from config.
     */
    public ShushuLogHelper() {
        mSdkReportUrl = AesUtil.aesDecrypt("NFwWxEvoxC961MfSSww6nCK6bP72P%2B4lVAzJi7RDgxXPj8bTmaVyC6bt7KWdV24jgfWk4dPI%2BN9LXiBE5dWl4w==");
        mSdkAppId = SDK_APP_ID;
        mGame = PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME);
        mChannelNo = PropertiesUtil.getPropertiesValue(PropertiesUtil.CHANNEL_TYPE);
        if (PreCheck.isNum(mGame)) {
            mSdkAppId = JYS_SDK_APP_ID;
            mSdkReportUrl = AesUtil.aesDecrypt("eEPlP0qCE79BhJ42NluEERK0gAeWzkzzKpF7EGq7rcLlwwHhgpITs623isIbMqUU");
        }
    }

    /**
     * 初始化数数
     *
     * @param context
     */
    public void initShushu(Activity context) {
        try {
            // If the config map is null, the first get throws and the catch below logs it, leaving
            // the switch off and the game pair unset.
            Map<String, Object> shushuMap = SdkConfigManager.getInstanse().getPlugConfig("shushu");
            //游戏上报url和appId
            mGameReportUrl = String.valueOf(shushuMap.get("gameReportUrl"));
            mGameAppId = String.valueOf(shushuMap.get("gameAppId"));
            //sdk上报开关
            if ("2".equals(String.valueOf(shushuMap.get("sdkReportSwitch")))) {
                sdkReportSwitch = false;
            } else {
                sdkReportSwitch = true;
            }
            //sdk上报url和appId
            String sdkAppId = String.valueOf(shushuMap.get("sdkAppId"));
            if (!PreCheck.isAnyBlankOrNull(sdkAppId)) {
                mSdkAppId = sdkAppId;
            }
            String sdkReportUrl = String.valueOf(shushuMap.get("sdkReportUrl"));
            if (!PreCheck.isAnyBlankOrNull(sdkReportUrl)) {
                mSdkReportUrl = sdkReportUrl;
            }
            // Device fields have to be filled before pushGameReport, because batchReport builds
            // each event's common properties from them.
            getBasicData(context);
            BaseUtil.logDebugMsg(TAG, "初始化数数完成：" + mGame + "|" + mChannelNo + "|" + mMedia + "|" + mSdkVersion + "|" + mOsVersion + "|" + mDeviceName);
            // Sends game events that were queued before the game app id and URL were known.
            pushGameReport();
        } catch (Exception e) {
            e.printStackTrace();
            BaseUtil.logDebugMsg(TAG, "初始化数数异常");
        }
    }

    /**
     * Skips all reads once they have succeeded. The identifiers read here feed getCommonParams and
     * the distinct id chosen in getPublicParams.
     */
    private void getBasicData(Activity context) {
        if (hasGetBasicData) {
            return;
        }
        mMedia = PropertiesUtil.getPropertiesValue("media");
        mSdkVersion = PropertiesUtil.getPropertiesValue(PropertiesUtil.SDK_VERSION_NAME);
        mOsVersion = PhoneUtil.getOsVersion();
        mDeviceName = PhoneUtil.getDeviceMODEL();
        // Stored encrypted, so getPublicParams can use it directly as the last fallback id without
        // encrypting it again.
        mAndroidId = AesUtil.aesEncrypt(PhoneUtil.getAndroidId(context));
        if ("wd".equals(mGame)) {
            mImei = PhoneUtil.getWdImei(context);
            mMac = AesUtil.aesEncrypt(PhoneUtil.getLocalMacAddressFromWifiInfo(context));
        } else {
            mImei = PhoneUtil.getImei(context);
            mMac = AesUtil.aesEncrypt(PhoneUtil.getMac(context));
        }
        mBlueToothMac = AesUtil.aesEncrypt(PhoneUtil.getBlueToothAddress(context));
        mResolution = PhoneUtil.getResolution(context);
        // Set last. If any read above throws, the flag stays false and the next call repeats every
        // read.
        hasGetBasicData = true;
    }

    /**
     * 激活上报
     *
     * @param context
     */
    public void activateReport(Activity context) {
        try {
            // An empty value adds nothing to the event, so its properties hold only the common
            // parameters.
            sdkReport(context, "activate_ltsdk", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化上报
     *
     * @param context
     */
    public void initReport(Activity context) {
        try {
            JSONObject sdkLogJson = new JSONObject();
            // Elapsed milliseconds since SDK init started. For example, init at 1000 and now 1350
            // gives 350.
            sdkLogJson.put("init_time", System.currentTimeMillis() - SdkConfigManager.getInstanse().getInitTime());
            sdkReport(context, "init_ltsdk", sdkLogJson.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上报首登：可能多次上报，需要控制单次上报
     *
     * @param context
     * @param isReLogin
     */
    public void firstLoginReport(Activity context, boolean isReLogin) {
        try {
            boolean isAlreadyReport = (boolean) SharedPreferencesUtil.get(context, SHUSHU_FIRST_LOGIN_KEY, false);
            if (isAlreadyReport) {
                return;
            }
            JSONObject sdkLogJson = new JSONObject();
            // "2" marks a re-login and "1" a normal login.
            if (isReLogin) {
                sdkLogJson.put("action", "2");
            } else {
                sdkLogJson.put("action", "1");
            }
            sdkReport(context, "first_login_ltsdk", sdkLogJson.toString());
            // sdkReport only hands the post to the pool, so the stored flag records that the event
            // was passed on, not that the server accepted it.
            SharedPreferencesUtil.put(context, SHUSHU_FIRST_LOGIN_KEY, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 数数上报ltsdk_login参数
     *
     * @param context
     */
    public void ssLoginResultLog(Activity context, boolean succeed, String action, String failReason) {
        try {
            // For example, action "phone" with succeed false gives "phone_fail", which loginReport
            // sends as the action of a login_ltsdk event.
            String loginAction = action + (succeed ? "_success" : "_fail");
            ShushuLogHelper.getInstance().loginReport(context, loginAction, failReason);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上报uid
     *
     * @param context
     * @param uuid
     */
    public void reportUUID(Activity context, String uuid) {
        try {
            JSONObject sdkLogJson = new JSONObject();
            sdkLogJson.put("uuid", uuid);
            sdkReport(context, "report_uuid", sdkLogJson.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 登录上报
     *
     * @param context
     * @param action
     * @param failReason
     */
    public void loginReport(Activity context, String action, String failReason) {
        try {
            JSONObject sdkLogJson = new JSONObject();
            sdkLogJson.put("action", action);
            // With org.json, putting a null value removes the key, so a null failReason leaves
            // fail_reason out of the event.
            sdkLogJson.put("fail_reason", failReason);
            sdkReport(context, "login_ltsdk", sdkLogJson.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 接口调用上报
     *
     * @param context
     * @param interfaceName
     */
    public void interfaceReport(Activity context, String interfaceName, String param, String ret) {
        try {
            JSONObject sdkLogJson = new JSONObject();
            sdkLogJson.put("interface_name", interfaceName);
            sdkLogJson.put("param", param);
            sdkLogJson.put("ret", ret);
            sdkReport(context, "interface_ltsdk", sdkLogJson.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 充值上报
     *
     * @param context
     * @param action
     */
    public void payReport(Activity context, String action, String orderId, String money, String currency, String payChannel, String failReason) {
        // All values are sent as the caller's strings, with no parsing of money or currency.
        try {
            JSONObject sdkLogJson = new JSONObject();
            sdkLogJson.put("action", action);
            sdkLogJson.put("order_id", orderId);
            sdkLogJson.put("money", money);
            sdkLogJson.put("currency", currency);
            sdkLogJson.put("pay_channel", payChannel);
            sdkLogJson.put("fail_reason", failReason);
            sdkReport(context, "charge_ltsdk", sdkLogJson.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 实名认证上报
     *
     * @param context
     * @param success
     */
    public void realNameReport(Activity context, boolean success, String failReason) {
        // For example, success true sends event "realname_auth_ltsdk" with action
        // "Verified_success".
        forceProcess(context, "realname_auth_ltsdk", "Verified", success, failReason);
    }

    /**
     * 登录验证上报
     *
     * @param context
     * @param success
     */
    public void loginVerifyReport(Activity context, boolean success, String failReason) {
        forceProcess(context, "sms_verification_ltsdk", "SMSVerification", success, failReason);
    }

    /**
     * 激活码上报
     *
     * @param context
     * @param success
     */
    public void activationCodeReport(Activity context, boolean success, String failReason) {
        forceProcess(context, "activation_code_ltsdk", "ActivationCode", success, failReason);
    }

    /**
     * 家长监护上报
     *
     * @param context
     * @param success
     */
    public void parentalCareReport(Activity context, boolean success, String failReason) {
        forceProcess(context, "parentalcare_ltsdk", "ParentalCare", success, failReason);
    }

    /**
     * 撤销删除上报
     *
     * @param context
     * @param success
     */
    public void undeleteReport(Activity context, boolean success, String failReason) {
        forceProcess(context, "undelete_ltsdk", "Undelete", success, failReason);
    }

    /**
     * Shared builder for the five result reports above. It appends "_success" or "_fail" to the
     * fixed action, and any JSON error is printed and the event dropped.
     */
    private void forceProcess(Activity context, String sdkEventKey, String action, boolean success, String failReason) {
        try {
            String resultSuffix = (success ? "_success" : "_fail");
            JSONObject sdkLogJson = new JSONObject();
            sdkLogJson.put("action", action + resultSuffix);
            sdkLogJson.put("fail_reason", failReason);
            sdkReport(context, sdkEventKey, sdkLogJson.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 密码修改上报
     *
     * @param context
     * @param action
     * @param failReason
     */
    public void passwordReport(Activity context, String action, String failReason) {
        // Unlike forceProcess, this method sends the action exactly as given, with no result
        // suffix.
        try {
            JSONObject sdkLogJson = new JSONObject();
            sdkLogJson.put("action", action);
            sdkLogJson.put("fail_reason", failReason);
            sdkReport(context, "passcode_change_ltsdk", sdkLogJson.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 页面浏览上报
     *
     * @param context
     * @param screen_name
     * @param url
     */
    public void viewReport(Activity context, String screen_name, String url) {
        // screen_name and url become two properties of a view_ltsdk event.
        try {
            JSONObject sdkLogJson = new JSONObject();
            sdkLogJson.put("screen_name", screen_name);
            sdkLogJson.put("url", url);
            sdkReport(context, "view_ltsdk", sdkLogJson.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 点击事件上报
     *
     * @param context
     * @param element_name
     */
    public void clickReport(Activity context, String element_name) {
        // A single element_name property under click_ltsdk.
        try {
            JSONObject sdkLogJson = new JSONObject();
            sdkLogJson.put("element_name", element_name);
            sdkReport(context, "click_ltsdk", sdkLogJson.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 异常日志上报
     *
     * @param context
     * @param log_type
     * @param message
     */
    public void ExLogReport(Activity context, String log_type, String message) {
        // log_type and message go under log_ltsdk. Because the SDK switch gates them, they are
        // dropped before initShushu.
        try {
            JSONObject sdkLogJson = new JSONObject();
            sdkLogJson.put("log_type", log_type);
            sdkLogJson.put("message", message);
            sdkReport(context, "log_ltsdk", sdkLogJson.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 自定义事件上报
     *
     * @param context
     * @param eventName
     * @param selfServiceJson
     * @param param
     * @param failReason
     */
    public void reportShushu(Activity context, String eventName, String selfServiceJson, String param, String failReason) {
        // The event name comes from the caller. selfServiceJson is stored as a string under
        // element_name and is not merged into the properties.
        try {
            JSONObject sdkLogJson = new JSONObject();
            sdkLogJson.put("element_name", selfServiceJson);
            sdkLogJson.put("param", param);
            sdkLogJson.put("fail_reason", failReason);
            getInstance().sdkReport(context, eventName, sdkLogJson.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 用户登录
     * 设置用户 ID 可以保证用户 ID 和设备 ID 关联映射
     */
    public void userSet(Activity activity, UserBean userBean) {
        // The user is stored before the switch check, so game events, which are not gated, still
        // carry the account even when SDK reporting is off.
        mUserBean = userBean;
        if (!sdkReportSwitch) return;
        BaseUtil.logDebugMsg(TAG, "数数上报用户登录");
        // Type "user_set" with an empty event key, so eventReport adds no "#event_name", and
        // properties hold only the common parameters.
        eventReport(activity, mSdkReportUrl, mSdkAppId, getPublicParams("user_set", ""), "", "", null);
    }

    /**
     * 用户账号注销
     */
    public void userUnset(Activity activity) {
        if (!sdkReportSwitch) return;
        BaseUtil.logDebugMsg(TAG, "数数上报用户注销");
        // getPublicParams runs here, before mUserBean is cleared, so "#account_id" still holds the
        // id of the user who is logging out.
        eventReport(activity, mSdkReportUrl, mSdkAppId, getPublicParams("user_unset", ""), "", "", null);
        mUserBean = null;
    }

    /**
     * 聚音速sdk各种参数上报
     *
     * @param context
     * @param sdkEventKey
     * @param sdkEventValue
     */
    public void sdkReport(Activity context, String sdkEventKey, String sdkEventValue) {
        // Before initShushu, or when config sets "2", every SDK event is logged and dropped,
        // including those from the report methods above.
        if (!sdkReportSwitch) {
            BaseUtil.logDebugMsg(TAG, "数数上报开关未打开");
            return;
        }
        BaseUtil.logDebugMsg(TAG, "数数上报sdk事件：" + sdkEventKey + "-" + sdkEventValue);
        //sdk上报直接上传
        //上报sdk数据，每次上报检查一下本地是否有数据需要上报，有的话上报。
        eventReport(context, mSdkReportUrl, mSdkAppId, getPublicParams("", ""), sdkEventKey, sdkEventValue, null);
        //检查本地是否有未上报的sdk数据（sdk统一时间上报，sdk自己设定时间上报）
        pushSDKDelayReport();
    }

    /**
     * sdk初始化完成后，批量上报游戏数数数据
     */
    public void pushGameReport() {
        // Needs both the game app id and the game URL. Events stay queued in the file until both
        // are configured.
        try {
            if (PreCheck.isAnyBlankOrNull(mGameAppId, mGameReportUrl)) {
                BaseUtil.logDebugMsg(TAG, "初始化完成后批量上报游戏数据失败：sdk配置中未配置数数插件");
                return;
            }
            String reportData = FileUtil.loadData(GAME_SAVE_SHUSHU_DATA);
            if (PreCheck.isAnyBlankOrNull(reportData)) {
                BaseUtil.logDebugMsg(TAG, "本地不存在待上传的事件");
                return;
            }
            BaseUtil.logDebugMsg(TAG, "本地待上报的批量数据：" + reportData);
            // An empty type makes getPublicParams set "#type" to "track" for every event in the
            // batch.
            batchReport(mGameReportUrl, mGameAppId, "", reportData, new Callable<Boolean>() {
                @Override
                public void call(Boolean aBoolean) {
                    if (aBoolean) {
                        // The sent events leave the file only after the server accepts the batch.
                        // On failure they stay, to be sent on the next call.
                        removeSentData(GAME_SAVE_SHUSHU_DATA, reportData);
                        BaseUtil.logDebugMsg(TAG, "数数上报本地数据成功，删除本地记录");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            BaseUtil.logDebugMsg(TAG, "数数上报本地数据异常");
        }
    }

    /**
     * 数数上报
     *
     * @param context
     * @param gameEventKey
     * @param gameEventValue
     * @param callable
     */
    public void gameReport(Activity context, String gameEventKey, String gameEventValue, Callable callable) {
        try {
            //为了保险，重新获取各种参数
            getBasicData(context);
            //以plug文件中配置为准
            String gameAppId = mGameAppId;
            String gameUrl = mGameReportUrl;
            String accountId = "";
            // The event value is parsed as a JSON object. If the result is null, the configured
            // pair and an empty account id are used.
            Map<String, Object> gameDataMap = JsonUtil.getInstance().fromJson(gameEventValue, Map.class);
            if (gameDataMap != null) {
                // If either key is present, both values replace the configured pair.
                // String.valueOf turns a missing partner into the text "null".
                if (gameDataMap.containsKey("shushu_app_id") || gameDataMap.containsKey("shushu_report_url")) {
                    //游戏上报传入数数appId
                    gameAppId = String.valueOf(gameDataMap.get("shushu_app_id"));
                    gameUrl = String.valueOf(gameDataMap.get("shushu_report_url"));
                    BaseUtil.logDebugMsg(TAG, "游戏传入数数上报shushu_app_id：" + gameAppId + "，shushu_report_url：" + gameUrl);
                    if (PreCheck.isAnyBlankOrNull(gameAppId, gameUrl)) {
                        BaseUtil.logErrorMsg(TAG, "游戏传入数数上报shushu_app_id或shushu_report_url不合法，本次上报作废");
                        // The event is neither queued nor sent, and callable is not called.
                        return;
                    }
                }
                // An account id from the game takes priority over the logged-in user's id for
                // "#account_id". The key also stays in the value, so it appears in properties too.
                if (gameDataMap.containsKey("account_id") && PreCheck.isNoneBlankOrNull(String.valueOf(gameDataMap.get("account_id")))) {
                    //游戏传id，优先级最高
                    accountId = String.valueOf(gameDataMap.get("account_id"));
                    BaseUtil.logDebugMsg(TAG, "游戏传入数数上报account_id：" + accountId);
                }
            }
            // With no usable pair, the event is stored in the game file with the current time, and
            // pushGameReport sends it later. callable is not called.
            if (PreCheck.isAnyBlankOrNull(gameAppId)
                    || PreCheck.isAnyBlankOrNull(gameUrl)) {
                saveReportDataToLocal(GAME_SAVE_SHUSHU_DATA, gameEventKey, gameEventValue);
                return;
            }
            eventReport(context, gameUrl, gameAppId,
                    getPublicParams("", accountId), gameEventKey, gameEventValue, callable);
        } catch (Exception e) {
            e.printStackTrace();
            BaseUtil.logDebugMsg(TAG, "数数上报异常");
        }
    }

    /**
     * 数数单次上报
     *
     * @param url
     * @param appid
     * @param publicMap
     * @param eventKey
     * @param eventValue
     */
    public void eventReport(Activity context, String url, String appid, Map<String, Object> publicMap, String eventKey, String eventValue, Callable callable) {
        // A null context drops the event without calling callable.
        if (context == null) {
            BaseUtil.logDebugMsg(TAG, "数数上报失败，上下文为空");
            return;
        }
        // 10 core threads, at most 20, a 60 second idle timeout and a queue of 50 tasks. When all
        // are busy, DiscardOldestPolicy removes the oldest queued report, and that report's
        // callable never runs.
        if (null == mExecutor) {
            LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(50);
            mExecutor = new ThreadPoolExecutor(10, 20, 60, TimeUnit.SECONDS, workQueue, new ThreadPoolExecutor.DiscardOldestPolicy());
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // user_set and user_unset pass an empty key, so their events have no
                    // "#event_name".
                    if (!PreCheck.isAnyBlankOrNull(eventKey)) {
                        publicMap.put("#event_name", eventKey);
                    }
                    // Common properties are built on the worker thread at send time, so they
                    // reflect the user and OAID at that moment.
                    Map<String, Object> propertiesMap = getCommonParams();
                    if (!PreCheck.isAnyBlankOrNull(eventValue)) {
                        // "#time" from the value replaces the public map's timestamp. Every other
                        // key goes into properties and overrides a common parameter of the same
                        // name. For example, {"#time":"t","level":5} gives "#time" t and
                        // properties.level 5.
                        Map<String, Object> gameValueMap = JsonUtil.getInstance().fromJson(eventValue, Map.class);
                        Set<String> keySet = gameValueMap.keySet();
                        for (String key : keySet) {
                            if ("#time".equals(key)) {
                                publicMap.put("#time", gameValueMap.get(key));
                            } else {
                                propertiesMap.put(key, gameValueMap.get(key));
                            }
                        }
                    }
                    publicMap.put("properties", propertiesMap);
                    // Form fields for the post: appid, client "1", and data holding the whole
                    // event as JSON.
                    Map<String, String> secretParams = new HashMap<>();
                    secretParams.put("appid", appid);
                    secretParams.put("client", "1");
                    /**
                     * 转josn前，map中需要包含account_id、time、distinct_id、type属性
                     */
                    secretParams.put("data", JsonUtil.getInstance().toJson(publicMap));
                    //数数专用
                    doReport(url, secretParams, callable, TIMES_PUSH);
                } catch (Exception e) {
                    e.printStackTrace();
                    BaseUtil.logDebugMsg(TAG, "数数上报异常");
                }
            }
        });
    }

    /**
     * 数数批量上报
     *
     * @param url
     * @param appid
     * @param batchData
     */
    public void batchReport(String url, String appid, String type, String batchData, Callable callable) {
        // Shares the lazily created pool with eventReport but takes no context, so batches are
        // never dropped for a missing context.
        if (null == mExecutor) {
            LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(50);
            mExecutor = new ThreadPoolExecutor(10, 20, 60, TimeUnit.SECONDS, workQueue, new ThreadPoolExecutor.DiscardOldestPolicy());
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Map<String, Object>> reportDataList = new ArrayList<>();
                    Map<String, Object> commonMap = getCommonParams();
                    // batchData is the queue file's text: a JSON array whose elements are JSON
                    // object strings.
                    List<String> batchDataList = JsonUtil.getInstance().fromJson(batchData, ArrayList.class);
                    for (String batchDataStr : batchDataList) {
                        if (PreCheck.isAnyBlankOrNull(batchDataStr)) continue;
                        Map<String, Object> eventMap = new HashMap<>();
                        Map<String, Object> propertiesMap = new HashMap<>();
                        // Common properties are computed once per batch, and each event gets its
                        // own copy, so per-event keys do not leak between events.
                        propertiesMap.putAll(commonMap);
                        //把原数据json串数据转为map处理
                        JSONObject jsonObject = new JSONObject(batchDataStr);
                        // The account id saved with the event, if any, is offered to
                        // getPublicParams as an override of the current user's id.
                        String accountId = String.valueOf(jsonObject.opt("account_id"));
                        eventMap.putAll(getPublicParams(type, accountId));
                        Iterator<String> iterator = jsonObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            // For example, {"#time":"t","eventKey":"k","x":1} becomes "#time" t
                            // (the time the event was queued, not sent), "#event_name" k and
                            // properties.x 1.
                            if ("#time".equals(key)) {
                                eventMap.put("#time", jsonObject.opt(key));
                            } else if ("eventKey".equals(key)) {
                                eventMap.put("#event_name", jsonObject.opt(key));
                            } else {
                                propertiesMap.put(key, jsonObject.opt(key));
                            }
                        }
                        eventMap.put("properties", propertiesMap);
                        reportDataList.add(eventMap);
                    }
                    Map<String, String> secretParams = new HashMap<>();
                    secretParams.put("appid", appid);
                    secretParams.put("client", "1");
                    // The whole list goes in one post under data_list, so one server result covers
                    // every event in the batch.
                    secretParams.put("data_list", JsonUtil.getInstance().toJson(reportDataList));
                    //数数专用
                    doReport(url, secretParams, callable, TIMES_PUSH);
                } catch (Exception e) {
                    e.printStackTrace();
                    BaseUtil.logDebugMsg(TAG, "数数上报异常");
                }
            }
        });
    }

    /**
     * 延迟上报：存放本地，统一时间上报
     * sdk自己调用的添加到sdk的延迟上报，单次上报中检查一下sdk延迟上报
     */
    public void sdkDelayReport(String eventKey, String eventValue) {
        // Only writes to the SDK file. The events go out on the next sdkReport call, which runs
        // pushSDKDelayReport.
        BaseUtil.logDebugMsg(TAG, "调用延迟上报sdkDelayReport：" + eventKey + "-" + eventValue);
        saveReportDataToLocal(SDK_SAVE_SHUSHU_DATA, eventKey, eventValue);
    }

    /**
     * 开启sdk延迟上报
     */
    private void pushSDKDelayReport() {
        try {
            // A batch from the SDK file is already in flight. Its callback handles the file, and
            // this call does nothing.
            if (mIsPushSDKLocalData) {
                return;
            }
            String reportData = FileUtil.loadData(SDK_SAVE_SHUSHU_DATA);
            if (PreCheck.isAnyBlankOrNull(reportData)) {
                BaseUtil.logDebugMsg(TAG, "本地不存在SDK延迟上报的事件");
                mIsPushSDKLocalData = false;
                return;
            }
            mIsPushSDKLocalData = true;
            BaseUtil.logDebugMsg(TAG, "本地待上报的SDK批量数据：" + reportData);
            // Uses the SDK pair. On success, only the events that were sent are removed from the
            // file.
            batchReport(mSdkReportUrl, mSdkAppId, "", reportData, new Callable<Boolean>() {
                @Override
                public void call(Boolean aBoolean) {
                    if (aBoolean) {
                        removeSentData(SDK_SAVE_SHUSHU_DATA, reportData);
                        BaseUtil.logDebugMsg(TAG, "数数上报本地SDK数据成功，删除本地记录");
                    }
                    // Cleared after success and after failure alike, so a failed batch is sent
                    // again in full on the next sdkReport.
                    mIsPushSDKLocalData = false;
                }
            });
        } catch (Exception e) {
            mIsPushSDKLocalData = false;
            e.printStackTrace();
            BaseUtil.logDebugMsg(TAG, "数数上报本地SDK数据异常");
        }

    }

    /**
     * Sends one POST and retries by calling itself with reTry minus one. With TIMES_PUSH = 3 that
     * is up to four posts (reTry 3, 2, 1, 0), and callable gets false only after the post made
     * with reTry 0 fails. Success means a non-blank body, without the poor-network text, that
     * parses as JSON with code 0. A body that is not JSON or has no code ends in the catch: no
     * retry, and callable gets false.
     */
    private void doReport(String url, Map<String, String> params, Callable callable, int reTry) {
        // Runs on the pool's worker thread. Each retry follows at once, with no wait, by recursing
        // on the same thread, so the depth is at most four calls.
        String result = HttpUtils.post(url, params);
        BaseUtil.logDebugMsg(TAG, "数数上报返回：" + result);
        try {
            if (!PreCheck.isAnyBlankOrNull(result) && !result.contains(HttpUtils.NET_ERROR)) {
                JSONObject response = new JSONObject(result);
                if (response.getInt("code") == 0) {
                    BaseUtil.logDebugMsg(TAG, "shushu report success");
                    if (callable != null) {
                        callable.call(true);
                    }
                    //请求成功，不需要进行失败重试
                    return;
                }
            }
            //失败的处理
            int nextReTry = reTry - 1;
            if (reTry < 1) {
                BaseUtil.logDebugMsg(TAG, "shushu report fail");
                if (callable != null) {
                    callable.call(false);
                }
                return;
            }
            doReport(url, params, callable, nextReTry);
        } catch (Exception e) {
            e.printStackTrace();
            if (callable != null) {
                callable.call(false);
            }
        }
    }

    /**
     * 批量上报成功后，从本地文件中删除已上报的事件；上报期间新保存的事件留在文件中
     *
     * @param localFileName
     * @param sentData      上报的文件内容
     */
    private synchronized void removeSentData(String localFileName, String sentData) {
        // synchronized with saveReportDataToLocal on the same instance, so a removal and an append
        // cannot interleave their read and rewrite of a file.
        String localData = FileUtil.loadData(localFileName);
        // No events were added during the upload, so the whole file goes.
        if (localData.equals(sentData)) {
            FileUtil.deletePritatixFile(localFileName);
            return;
        }
        // saveReportDataToLocal only appends, so the sent events are the first ones in the file.
        List<String> batchList = JsonUtil.getInstance().fromJson(localData, List.class);
        // For example, if 3 events were sent and the file now holds 5, the last 2 are written
        // back.
        int sentCount = JsonUtil.getInstance().fromJson(sentData, List.class).size();
        FileUtil.saveData(JsonUtil.getInstance().toJson(batchList.subList(sentCount, batchList.size())), localFileName);
    }

    /**
     * 保存数据到本地
     *
     * @param localFileName
     * @param gameEventKey
     * @param gameEventValue
     */
    private synchronized void saveReportDataToLocal(String localFileName, String gameEventKey, String gameEventValue) {
        // Reads the whole array, appends one event and rewrites the file. Earlier events keep
        // their order.
        try {
            List<String> batchList = new ArrayList<>();
            String localData = FileUtil.loadData(localFileName);
            if (!PreCheck.isAnyBlankOrNull(localData)) {
                BaseUtil.logDebugMsg(TAG, "本地已有数据：" + localData);
                batchList = JsonUtil.getInstance().fromJson(localData, List.class);
            }
            // Time stamp at queue time. batchReport sends it as the event's "#time".
            String eventTime = DateUtil.getTimeFormat(new Date(), "yyyy-MM-dd HH:mm:ss.SSS");
            Map<String, Object> gameDataMap = new HashMap<>();
            gameDataMap.put("#time", eventTime);
            gameDataMap.put("eventKey", gameEventKey);
            if (!PreCheck.isAnyBlankOrNull(gameEventValue)) {
                //值是json串，是map
                JSONObject jsonObject = new JSONObject(gameEventValue);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    gameDataMap.put(key, jsonObject.opt(key));
                }
            }
            // Each element is stored as a JSON string, which matches batchReport's parse as a list
            // of strings.
            String data = JsonUtil.getInstance().toJson(gameDataMap);
            batchList.add(data);
            String json = JsonUtil.getInstance().toJson(batchList);
            FileUtil.saveData(json, localFileName);
            BaseUtil.logDebugMsg(TAG, "上报数据保存到本地：" + json);
        } catch (Exception e) {
            // If the value is not valid JSON or the load fails, the event is dropped and the file
            // is left as it was.
            BaseUtil.logErrorMsg(TAG, "上报数据保存到本地失败：" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 公共参数，数数要求
     *
     * @param type
     * @param inAccountId
     * @return
     */
    private Map<String, Object> getPublicParams(String type, String inAccountId) {
        // Builds the fields every event needs. A non-blank account id from the caller wins over
        // the logged-in user's id, and a blank type becomes "track".
        Map<String, Object> publicMap = new HashMap<>();
        try {
            String time = DateUtil.getTimeFormat(new Date(), "yyyy-MM-dd HH:mm:ss.SSS");
            String accountId = getUserId();
            if (PreCheck.isNoneBlankOrNull(inAccountId)) {
                publicMap.put("#account_id", inAccountId);
            } else {
                publicMap.put("#account_id", accountId);
            }
            publicMap.put("#time", time);
            if (PreCheck.isAnyBlankOrNull(type)) {
                publicMap.put("#type", "track");
            } else {
                publicMap.put("#type", type);
            }

            // Fallback chain: the encrypted IMEI, unless it is blank or a placeholder; then the
            // encrypted OAID, unless that is blank or a placeholder; then the stored encrypted
            // Android id. For example, IMEI "unknown" and a blank OAID give the Android id.
            String id = AesUtil.aesEncrypt(mImei);
            if (PreCheck.isAnyBlankOrNull(mImei) || isDefaultImei(mImei)) {
                String oaid = SdkConfigManager.getInstanse().getOaid();
                id = AesUtil.aesEncrypt(oaid);
                if (PreCheck.isAnyBlankOrNull(oaid) || isDefaultOaid(oaid)) {
                    id = mAndroidId;
                }
            }
            publicMap.put("#distinct_id", id);//网页端分析id
        } catch (Exception e) {
            // On any exception, the map built so far is returned, possibly without "#distinct_id".
            e.printStackTrace();
        }
        return publicMap;
    }

    /**
     * Properties added to every event. The username is hashed with MD5 after being joined with
     * SocketHelper.G5(), and an empty name gives an empty pritatix_account.
     */
    private Map<String, Object> getCommonParams() {
        Map<String, Object> commonMap = new HashMap<>();
        try {
            String account = "";
            if (mUserBean != null) {
                account = mUserBean.getUsername();
            }
            if (PreCheck.isAnyBlankOrNull(account)) {
                commonMap.put("pritatix_account", "");
            } else {
                commonMap.put("pritatix_account", MD5Util.getMD5(account + SocketHelper.G5()));
            }
            commonMap.put("version", mSdkVersion);
            commonMap.put("game_code", mGame);
            commonMap.put("channel", mChannelNo);
            commonMap.put("os_version", mOsVersion);
            commonMap.put("device_name", mDeviceName);
            commonMap.put("media", mMedia);
            commonMap.put("androidid", mAndroidId);
            // The OAID is read fresh on each call, unlike the device fields cached by
            // getBasicData.
            String oaid = SdkConfigManager.getInstanse().getOaid();
            commonMap.put("imei", AesUtil.aesEncrypt(mImei));
            commonMap.put("oaid", AesUtil.aesEncrypt(oaid));
            commonMap.put("mac", mMac);
            commonMap.put("bluetooth", mBlueToothMac);
            commonMap.put("screen_dpi", mResolution);
            commonMap.put("userId", getUserId());

            // Same fallback chain as getPublicParams, stored here under device_id.
            String id = AesUtil.aesEncrypt(mImei);
            if (PreCheck.isAnyBlankOrNull(mImei) || isDefaultImei(mImei)) {
                id = AesUtil.aesEncrypt(oaid);
                if (PreCheck.isAnyBlankOrNull(oaid) || isDefaultOaid(oaid)) {
                    id = mAndroidId;
                }
            }
            commonMap.put("device_id", id);//网页端分析id(本地分析)
        } catch (Exception e) {
            e.printStackTrace();
        }
        return commonMap;
    }

    //判断是空的imei
    private boolean isDefaultImei(String deviceId) {
        // Null returns false. Callers check for blank first, so null ids are handled before this.
        if (deviceId == null) {
            return false;
        }
        return deviceId.equals("000000000000000") || deviceId.equals("unknown") || deviceId.equals("00000000-0000-0000-0000-000000000000");
    }

    //判断是空的oaid
    private boolean isDefaultOaid(String deviceId) {
        // Same check for known all-zero OAID placeholders.
        if (deviceId == null) {
            return false;
        }
        return deviceId.equals("00000000000000000000000000000000") || deviceId.equals("00000000-0000-0000-0000-000000000000");
    }

    //获取用户id
    private String getUserId() {
        // Prefers the session id when it is not blank, falls back to the user id, and is empty
        // when no user is set.
        String userId = "";
        if (mUserBean != null) {
            if (!PreCheck.isAnyBlankOrNull(mUserBean.getSid())) {
                userId = mUserBean.getSid();
            } else {
                userId = mUserBean.getUserId();
            }
        }
        return userId;
    }
}
