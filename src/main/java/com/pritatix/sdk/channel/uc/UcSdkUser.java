/*
 * Connects the UC game SDK to the ChannelSdkBase contract. init picks the UC app id from channel
 * config or manifest meta-data, registers eventReceiver and starts SDK initialization, and each
 * event handler later updates shared fields or posts a message to mHandler. Login verification
 * sends the SDK's sid to the server and turns the reply into a userId Bundle. Pay has two steps:
 * doSdkPay gathers order fields for generateOrder, and doChannelPay reads a Bundle with those
 * keys, converts the amount and calls the UC pay. mIsOrderSuccess is reset by doChannelPay, set by
 * the pay-success event and read when the pay screen closes.
 */
package com.pritatix.sdk.channel.uc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCLogLevel;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.callback.IPritaTixCallback;
import com.pritatix.sdk.channel.ChannelSdkBase;
import com.pritatix.sdk.util.ApkUtil;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.HttpUtils;
import com.pritatix.sdk.util.MD5Util;
import com.pritatix.sdk.util.NetUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.PropertiesUtil;
import com.pritatix.sdk.util.ResUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * State here is shared between the public entry points and the eventReceiver handlers, which the
 * UC SDK calls back after init, login, logout, pay and exit requests.
 */
public class UcSdkUser extends ChannelSdkBase {
    // ====================变量===================
    private boolean mIsInit = false;
    /**
     * The UC game id as text; init parses it with Integer.valueOf, and login verification sends it
     * as gameId together with the sid.
     */
    private String mUcAppId;
    /**
     * Assigned only in init from UCGameSdk.defaultSdk(); it stays null if init returns early or
     * throws first, and the later calls on it sit inside catch blocks.
     */
    private UCGameSdk mUcGameSdk;
    // 初始化回调
    public Callable<Boolean> mInitCallback;
    /**
     * Reset in doChannelPay, set by the pay-success event, and read by onPayUserExit to choose
     * message 5 or 6.
     */
    private boolean mIsOrderSuccess;
    /**
     * Set when init finishes a relaunched activity before registering eventReceiver; onDestroy
     * then skips unregistering it.
     */
    public boolean mRepeatCreate = false;
    /**
     * reportMoveUserData keeps its per-key records in this hidden folder on external storage, in
     * the file named below.
     */
    private static String FOLDER = ".ltuc";
    private static String FILE_NAME = "temp.properties";

    public UcSdkUser(Activity activity, String gameId) {
        super(activity, gameId);
    }

    @Override
    public void init(final Callable<Boolean> callback) {
        try {
            // The verify path depends on isJysChannel and is set first, so it is ready whenever
            // login verification runs.
            if (isJysChannel) {
                mLoginVerifyUrl = "/sdk/channelSafe/uc";
            } else {
                mLoginVerifyUrl = "/channel/uc.do";
            }
            // 初始化回调
            mInitCallback = callback;
            // uc游戏id
            mUcAppId = "";
            // 从config中取appId
            Map<String, Object> map = SdkConfigManager.getInstanse().getChannelConfig("uc");
            // Channel config wins; the manifest meta-data below is read only when this yields a
            // blank id.
            if (map != null && map.size() > 0) {
                mUcAppId = String.valueOf(map.get("appId"));
            }
            // 如果config中取不到--从游戏manifest取appId
            if (PreCheck.isAnyBlankOrNull(mUcAppId)) {
                // The meta-data value may carry an lt= prefix, which is stripped so only the id
                // remains.
                mUcAppId = ApkUtil.getMetaDataString(mActivity, "lt_uc_game_id").replace("lt=", "");
            }
            // 如果取到的appId还为空
            if (PreCheck.isAnyBlankOrNull(mUcAppId)) {
                BaseUtil.logDebugMsg(ConstantUtil.TAG, "uc channel gameId 为空");
                Toast.makeText(mActivity, "初始化参数出错(为空)", Toast.LENGTH_SHORT).show();
            }
            Intent intent = mActivity.getIntent();
            // 重复创建activity 二次拉起问题 处理
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) { // 通过FLAG_ACTIVITY_BROUGHT_TO_FRONT二次拉起
                Toast.makeText(mActivity, "请重新打开游戏（onCreate with flag FLAG_ACTIVITY_BROUGHT_TO_FRONT）", Toast.LENGTH_SHORT)
                        .show();
                mRepeatCreate = true;
                mActivity.finish();
                return;
            }
            // The receiver is registered before initSdk so the init success or failure event can
            // reach it.
            mUcGameSdk = UCGameSdk.defaultSdk();
            mUcGameSdk.registerSDKEventReceiver(eventReceiver);
            ParamInfo gameParamInfo = new ParamInfo();
            gameParamInfo.setGameId(Integer.valueOf(mUcAppId));
            gameParamInfo.setEnablePayHistory(true); // 可以查看充值记录
            gameParamInfo.setEnableUserChange(true); // 支持切换帐号的功能
            // Property value 0 selects landscape; any other value, including a missing one,
            // selects portrait.
            if ("0".equals(PropertiesUtil.getPropertiesValue("screenOrientation"))) {
                gameParamInfo.setOrientation(UCOrientation.LANDSCAPE);
            } else {
                gameParamInfo.setOrientation(UCOrientation.PORTRAIT);
            }
            SDKParams sdkParams = new SDKParams();
            String mode = PropertiesUtil.getPropertiesValue("mode");
            // Only mode 1 turns on UC debug mode; the log level stays DEBUG in both cases.
            boolean debug = "1".equals(mode);
            // Forwards the launching intent's data string as pullup_info; getDataString gives null
            // when the intent has no data.
            sdkParams.put("pullup_info", intent.getDataString());
            sdkParams.put("logLevel", UCLogLevel.DEBUG);
            sdkParams.put("debugMode", debug);//调试模式 线上设成false
            sdkParams.put("gameParams", gameParamInfo);
            sdkParams.put("game_had_request_permission", false);
            // The result of initSdk arrives later through onInitSucc or onInitFailed; nothing here
            // calls the callback on success.
            mUcGameSdk.initSdk(mActivity, sdkParams);
        } catch (Exception e) {
            // Any exception before or during initSdk, such as a non-numeric app id, reports false
            // at once.
            mIsInit = false;
            if (mInitCallback != null) {
                mInitCallback.call(false);
            }
            Toast.makeText(mActivity, "初始化失败，请重启游戏", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends one report for the key channelNo plus sidKey to the report API and stores success in
     * the properties file, so later calls with the same key return early; the network work runs on
     * a new thread.
     */
    private void reportMoveUserData(String sidKey, String channelNo) {
        try {
            String folderPath = Environment.getExternalStorageDirectory() + File.separator + FOLDER;
            File folder = new File(folderPath);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // The record key is the channel number followed by the account id, e.g. 120002 and abc
            // give 120002abc.
            final String sid = channelNo + sidKey;
            final Properties properties = PropertiesUtil.loadConfig(folderPath, FILE_NAME);
            String propValue = properties.getProperty(sid);
            if (!TextUtils.isEmpty(propValue)) {
                // Only the value 1 marks an earlier successful report; any other value or no entry
                // lets the report go out again.
                if ("1".equals(propValue)) {
                    return;
                }
            }
            // The properties object loaded above is captured and written back from this background
            // thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String ipStr = NetUtil.getIp(mActivity);
                        String gift = "165";// 礼包ID
                        // The sign is the lowercase MD5 of sid, gift id, IP and a fixed suffix
                        // joined in that order; the same fields go in the form body.
                        String sign = MD5Util.getMD5(sid + gift + ipStr + "#lt_gift_sign_key#").toLowerCase();
                        String params = "sid=" + sid + "&gift=" + gift + "&ip=" + ipStr + "&sign=" + sign
                                + "&usedEndDate=20371231235959&channelNo=" + channelNo;
                        String result = HttpUtils.post(SdkConfigManager.getInstanse().getUrlApi("report"), params);
                        JSONObject json = new JSONObject(result);
                        int resultCode = json.getInt("result");
                        // Result codes 0 and 1 both count as done and are saved; any other code or
                        // a parse error leaves no record, so the next matching login retries.
                        if (resultCode == 0 || resultCode == 1) {
                            properties.setProperty(sid, "1");
                            PropertiesUtil.saveConfig(folderPath, FILE_NAME, properties);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }).start();
        } catch (Exception e2) {
        }
    }

    /**
     * Each handler is bound by the event number in its Subscribe annotation and runs when the UC
     * SDK posts that event.
     */
    private SDKEventReceiver eventReceiver = new SDKEventReceiver() {

        // 初始化成功
        @Subscribe(event = 1)
        private void onInitSucc() {
            // This is the only place mIsInit becomes true, which is what lets doSdkLogin reach the
            // SDK.
            mIsInit = true;
            if (mInitCallback != null) {
                mInitCallback.call(true);
            }
        }

        // 初始化失败
        @Subscribe(event = 2)
        private void onInitFailed(String msg) {
            mIsInit = false;
            if (mInitCallback != null) {
                mInitCallback.call(false);
            }
            Toast.makeText(mActivity, "初始化失败:" + msg, Toast.LENGTH_SHORT).show();
        }

        // 登录成功，将sid交给服务器验证
        @Subscribe(event = 4)
        private void onLoginSucc(String sid) {

            // The UC sid goes to server verification with the base verify params plus the UC game
            // id; the returned map becomes the Bundle below.
            Map<String, Object> params = getVerifyParams();
            params.put("sid", sid);
            params.put("gameId", mUcAppId);
            loginVerify(params, new IChannelLoginData() {
                @Override
                public Bundle onLoginVerify(Map<String, String> data) {
                    Bundle bundle = new Bundle();
                    // accountId is preferred and userId is the fallback; whichever is found is
                    // stored under the userId key.
                    String accountId = data.get("accountId");
                    if (TextUtils.isEmpty(accountId)) {
                        accountId = data.get("userId");
                    }
                    bundle.putString("userId", accountId);// 必传
                    String creator = data.get("creator");
                    // An account whose creator is WDJ switches mChannelNo to 120002, and for game
                    // wd it also triggers the one-time report with that channel number.
                    if (!TextUtils.isEmpty(creator) && "WDJ".equals(creator)) {// 豌豆荚
                        mChannelNo = "120002";
                        if ("wd".equals(mGame)) {
                            reportMoveUserData(accountId, mChannelNo);
                        }
                    }
                    return bundle;
                }
            });

        }

        // 登录失败
        @Subscribe(event = 5)
        private void onLoginFailed(String msg) {
            loginFailNotify(-1, msg);
        }

        // 注销成功
        @Subscribe(event = 13)
        private void onLogoutSucc() {
            // Uses the same what value as the failure path below, which differs only by carrying
            // status 2 and a memo.
            mHandler.sendEmptyMessage(7);
        }

        // 注销失败
        @Subscribe(event = 14)
        private void onLogoutFailed() {
            Message msg = mHandler.obtainMessage();
            Bundle data = new Bundle();
            data.putString("status", "2");
            data.putString("memo", "注销失败，请重试");
            msg.setData(data);
            msg.what = 7;
            mHandler.sendMessage(msg);
        }

        // 退出成功
        @Subscribe(event = 15)
        private void onExitSucc() {
            mHandler.sendEmptyMessage(8);
        }

        // 退出操作被取消
        @Subscribe(event = 16)
        private void onExitCanceled() {
        }

        @Subscribe(event = 7)
        private void onPaySucc(OrderInfo info) {
            // A null order leaves the flag false, so leaving the pay screen then reports failure.
            if (info != null) {
                mIsOrderSuccess = true;
            }
        }

        /**
         * 退出支付界面时按支付结果通知成功或失败
         */
        @Subscribe(event = 8)
        private void onPayUserExit(OrderInfo info) {
            // Success depends only on whether the pay-success event arrived since doChannelPay
            // cleared the flag; isPaying is cleared either way.
            if (mIsOrderSuccess) {
                mHandler.sendEmptyMessage(5);
            } else {
                mHandler.sendEmptyMessage(6);
            }
            // 支付状态修正为false
            isPaying = false;
        }

        /**
         * 切换账号请求：先通知注销，按配置再调用SDK登录
         */
        @Subscribe(event = 23)
        private void onAccountSwitchRequest(String sid) {
            // Message 7 is sent first, as on logout, before any new login starts.
            mHandler.sendEmptyMessage(7);
            try {
                // The meta-data key defaults to true, so without it the SDK login starts again at
                // once and its result comes back as a login event.
                boolean switchLogin = ApkUtil.getMetaDataBoolean(mActivity, "lt_uc_switch_login", true);
                if (switchLogin) {
                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "UC切换账号后SDK调用登录");
                    mUcGameSdk.login(mActivity, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void doSdkLogin(IPritaTixCallback callback) {
        // A null callback keeps the one stored earlier, so results go to the last non-null
        // callback passed in.
        if (callback != null) {
            mIPritaTixCallback = callback;
        }
        // Login before onInitSucc fails at once with code -6 and does not call the SDK.
        if (!mIsInit) {
            loginFailNotify(-6, "初始化未完成，请稍后再试~");
            return;
        }
        try {
            mUcGameSdk.login(mActivity, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void doSdkLogout(IPritaTixCallback callback) {
        if (callback != null) {
            mIPritaTixCallback = callback;
        }
        try {
            // The outcome normally arrives through the logout events; only a thrown exception is
            // reported here, as message 7 with status 2, the same shape as onLogoutFailed.
            mUcGameSdk.logout(mActivity, null);
        } catch (Exception e) { // 注销异常
            Message msg = mHandler.obtainMessage();
            Bundle data = new Bundle();
            data.putString("status", "2");
            data.putString("memo", "注销异常，请重试");
            msg.setData(data);
            msg.what = 7;
            mHandler.sendMessage(msg);
        }
    }

    @Override
    public void doSdkPay(String payInfo, IPritaTixCallback callback) {
        if (callback != null) {
            mIPritaTixCallback = callback;
        }
        try {
            Map<String, Object> params = getPayParams(payInfo);
            // getPayParams gives null when payInfo can't be parsed, and that failure is shown with
            // the suffix (-1).
            if (params == null) { // json解析失败 支付失败
                payFailNotify(ResUtil.getString(mActivity, "lt_pay_fail_msg") + "(-1)");
                return;
            }
            // These fields are read now and captured as finals so onGenerateOrder can put them
            // beside the server's sign values; amount keeps its unit here and doChannelPay divides
            // it by 100.
            final float amount = Float.valueOf(String.valueOf(params.get("amount")));
            final String extInfo = String.valueOf(params.get("extInfo"));
            final String roleId = String.valueOf(params.get("roleId"));
            final String userId = String.valueOf(params.get("userId"));
            generateOrder(payFormat(params), new IChannelPayData() {
                @Override
                public Bundle onGenerateOrder(Map<String, String> data) {
                    Bundle bundle = new Bundle();
                    bundle.putFloat("amount", amount);// 必传
                    bundle.putString("extInfo", extInfo); // 必传
                    bundle.putString("roleId", roleId);// 必传
                    bundle.putString("userId", userId);// 必传
                    bundle.putString("signType", data.get("signType"));
                    bundle.putString("sign", data.get("sign"));
                    bundle.putString("notifyUrl", data.get("notifyUrl"));
                    bundle.putString("callbackInfo", data.get("callbackInfo"));
                    return bundle;
                }
            });
        } catch (Exception e) { // 支付异常 支付失败
            e.printStackTrace();
            mHandler.sendEmptyMessage(6);
        }
    }

    @Override
    public void doChannelPay(Bundle bundle) {
        // Cleared before each pay so a success event from an earlier order is not counted for this
        // one.
        mIsOrderSuccess = false;
        SDKParams payParams;
        try {
            String accountId = bundle.getString("userId");
            String roleId = bundle.getString("roleId");
            String cpOrderId = bundle.getString("pritatixNo");
            // signType falls back to MD5 and notifyUrl to empty; an empty notifyUrl and a blank
            // callbackInfo are left out of the params.
            String signType = bundle.getString("signType", "MD5");
            String sign = bundle.getString("sign");
            String notifyUrl = bundle.getString("notifyUrl", "");
            float totalFee = bundle.getFloat("amount");
            totalFee = totalFee / 100; // 金额单位由分转为元
            // Example: 650 becomes 6.5 and formats as 6.5, while 1000 formats as 10, since #.##
            // keeps at most two decimals and drops trailing zeros.
            String amount = new DecimalFormat("#.##").format(totalFee);
            String callbackInfo = bundle.getString("callbackInfo", "");
            payParams = new SDKParams();
            payParams.put("roleId", roleId);
            payParams.put("amount", amount);
            payParams.put("cpOrderId", cpOrderId);
            payParams.put("accountId", accountId);
            payParams.put("signType", signType);
            payParams.put("sign", sign);
            if (!TextUtils.isEmpty(notifyUrl)) {
                payParams.put("notifyUrl", notifyUrl);
            }
            if (!PreCheck.isAnyBlankOrNull(callbackInfo)) {
                payParams.put("callbackInfo", callbackInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure while building the params sends message 6 and returns, so the SDK call
            // never sees unset params.
            mHandler.sendEmptyMessage(6);
            return;
        }
        try {
            // The pay result comes back through the pay events; only a thrown exception sends
            // message 6 here.
            mUcGameSdk.pay(mActivity, payParams);
        } catch (Exception e) {
            try {
                mHandler.sendEmptyMessage(6);
            } catch (Exception e1) {
                e1.printStackTrace();
                mHandler.sendEmptyMessage(6);
            }
        }
    }

    @Override
    public void doSdkQuit(IPritaTixCallback callback) {
        if (callback != null) {
            mIPritaTixCallback = callback;
        }
        try {
            // The exit result comes back through the exit events; only success sends message 8,
            // and a cancel does nothing.
            mUcGameSdk.exit(mActivity, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loginReport(String roleInfo) {
        // Login and level-up reports send the same role data through submitRoleData.
        submitRoleData(roleInfo);
    }

    @Override
    public void levelUpReport(String roleInfo) {
        submitRoleData(roleInfo);
    }

    private void submitRoleData(String roleInfo) {
        try {
            JSONObject json = new JSONObject(roleInfo);
            String roleId = json.optString("roleId");
            String roleName = json.optString("roleName");
            String roleLevel = json.optString("roleLevel");
            String zoneId = json.optString("zoneId");
            String zoneName = json.optString("zoneName");
            // optLong gives 0 when roleCTime is absent.
            long createTime = json.optLong("roleCTime");
            if (TextUtils.isEmpty(roleName)) {
                // A missing role name is replaced with a default so the required field is never
                // empty.
                roleName = "默认用户";
            }
            SDKParams params = new SDKParams();

            params.put("roleId", roleId); // 必传
            params.put("roleName", roleName); // 必传
            // roleLevel must be numeric text; a missing level is an empty string, Long.parseLong
            // throws, and the whole submission is skipped after logging.
            params.put("roleLevel", Long.parseLong(roleLevel)); // 必传
            params.put("roleCTime", createTime); // 必传
            params.put("zoneId", zoneId); // 必传
            params.put("zoneName", zoneName); // 必传

            mUcGameSdk.submitRoleData(mActivity, params);
        } catch (Exception e) {
            BaseUtil.logDebugMsg(ConstantUtil.TAG, e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        if (mRepeatCreate) { // 重复onCreate销毁时 此处不要执行销毁代码
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "onDestroy is repeat activity!");
            return;
        }
        try {
            // Stops events reaching this instance; an exception here, such as when init never set
            // mUcGameSdk, is ignored.
            mUcGameSdk.unregisterSDKEventReceiver(eventReceiver);
        } catch (Exception e) {
        }
    }

}
