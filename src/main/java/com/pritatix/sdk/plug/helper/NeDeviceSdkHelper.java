/*
 * Gets a device fingerprint token from a tool plugin looked up under the name "NeDevice" and sends
 * it to the log-monitor server, either to obtain a server device id or to report the logged-in
 * account's device. In the id flow, setDyDeviceId calls getDyDevice, which returns an id cached in
 * SharedPreferences or else starts the plugin, and getDeviceId then exchanges the token for an id
 * and stores it. In the report flow, initYdToken can fill mYdToken early; reportYdDeviceId uses
 * that token or starts the plugin itself, and reportYdDevice posts it. The lazily loaded static
 * plugin, the cached token and the cached device details are shared by both flows, and both post
 * to the same endpoint path.
 */
package com.pritatix.sdk.plug.helper;

import android.content.Context;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.SdkConstant;
import com.pritatix.sdk.bean.NewBaseBean2;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.plug.PlugManager;
import com.pritatix.sdk.plug.base.ToolPlug;
import com.pritatix.sdk.util.AesUtil;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.DateUtil;
import com.pritatix.sdk.util.HttpUtils;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.MD5Util;
import com.pritatix.sdk.util.PhoneUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.PropertiesUtil;
import com.pritatix.sdk.util.SharedPreferencesUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class NeDeviceSdkHelper {

    /**
     * SharedPreferences key under which getDeviceId stores the server-issued id; getDyDevice reads
     * it first so that later starts skip both the plugin and the network.
     */
    private static final String LOCAL_DEVICE_KEY = "local_device_key";
    private static final String TAG = "com.pritatix.sdk.NeDevice";
    /**
     * Shared by all three entry methods and looked up by whichever runs first; if PlugManager
     * finds no plugin it stays null, so each later call repeats the lookup.
     */
    private static ToolPlug neDevice = null;
    /**
     * Appended to the log-monitor base URL by both getDeviceId and reportYdDevice, so id requests
     * and device reports go to one endpoint and differ only in their parameters.
     */
    private static final String GET_YIDUN_DEVICE_URL = "/yidun_device_log/new/report";

    //sdk启动初始化获取的yd_device_id
    private String mYdDeviceId = "";
    ////sdk启动初始化获取的易盾指纹token
    private String mYdToken = "";
    /**
     * Device details that reportYdDevice fills lazily; once a field is non-blank it is reused for
     * every later report instead of being read again.
     */
    private String mMac;
    private String mSdkVersion;
    private String mScreenDpi;
    private String mGame;
    private String mChannel;

    /**
     * Holder idiom: INSTANCE is built when NeDeviceSdkHolder is first touched, and JVM class
     * initialization ensures it is constructed once even under concurrent first calls.
     */
    public static NeDeviceSdkHelper getInstanse() {
        return NeDeviceSdkHolder.INSTANCE;
    }

    private static class NeDeviceSdkHolder {
        private static final NeDeviceSdkHelper INSTANCE = new NeDeviceSdkHelper();
    }

    /**
     * 初始化设置易盾指纹id
     */
    public void setDyDeviceId(Context context) {
        // Every failure path inside getDyDevice passes "" to this callback, so after a failure
        // mYdDeviceId becomes the empty string rather than staying unset.
        NeDeviceSdkHelper.getInstanse().getDyDevice(context, new Callable() {
            @Override
            public void call(Object data) {
                String ydDeviceId = String.valueOf(data);
                BaseUtil.logDebugMsg(TAG, "初始化设置易盾deviceid：" + ydDeviceId);
                setYdDeviceId(ydDeviceId);
            }
        });
    }

    /**
     * 获取要上报到服务器的易盾指纹设备信息
     */
    private void getDyDevice(final Context context, final Callable callable) {
        try {
            // The default "" means a missing key yields a blank string, which falls through to
            // fetching a new id.
            String localDeviceId = String.valueOf(SharedPreferencesUtil.get(context, LOCAL_DEVICE_KEY, ""));
            if (!PreCheck.isAnyBlankOrNull(localDeviceId)) {
                BaseUtil.logDebugMsg(TAG, "获取本地易盾设备id：" + localDeviceId);
                callable.call(localDeviceId);
                return;
            }

            BaseUtil.logDebugMsg(TAG, "获取新易盾设备id");

            if (neDevice == null) {
                neDevice = PlugManager.getInstance().getToolPlug("NeDevice", context);
            }

            if (neDevice == null) {
                BaseUtil.logDebugMsg(TAG, "未配置易盾指纹插件");
                callable.call("");
                return;
            }

            // The plugin answers with a JSON string whose "code" is "1" on success, in which case
            // "msg" carries the token passed on to getDeviceId.
            neDevice.start(context, new Callable() {
                @Override
                public void call(Object data) {
                    try {
                        String result = String.valueOf(data);
                        Map<String, String> resultMap = JsonUtil.getInstance().fromJson(result, Map.class);
                        String code = resultMap.get("code");
                        if ("1".equals(code)) {
                            String msg = resultMap.get("msg");
                            BaseUtil.logDebugMsg(TAG, "易盾指纹插件获取的token为：" + msg);
                            getDeviceId(context, msg, callable);
                        } else {
                            callable.call("");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        callable.call("");
                    }
                }
            }, "");

        } catch (Exception e) {
            e.printStackTrace();
            callable.call("");
        }
    }

    /**
     * Builds a signed request: createDate has second precision, and sign is the lowercase MD5 of
     * SdkConstant.G_2 followed by that same createDate string, so the signature depends on the
     * exact timestamp text sent alongside it. The body is form-style, "params=" followed by the
     * JSON of the map.
     */
    private void getDeviceId(final Context context, String token, final Callable callable) {
        Map<String, String> params = new HashMap<>();
        String createDate = DateUtil.getTimeFormat(new Date(), "yyyy-MM-dd HH:mm:ss");
        String sign = MD5Util.getMD5(SdkConstant.G_2 + createDate).toLowerCase();
        params.put("token", AesUtil.transStr(token));
        params.put("createDate", createDate);
        params.put("sign", sign);
        String body = "params=" + JsonUtil.getInstance().toJson(params);
        String url = SdkConfigManager.getInstanse().getLogmonitorUrl() + GET_YIDUN_DEVICE_URL;
        HttpUtils.asyncPost(url, body, new Callable<String>() {
            @Override
            public void call(String result) {
                try {
                    // HttpUtils reports transport failures as a result string containing NET_ERROR
                    // rather than as an exception, so this check must run before parsing.
                    if (result.contains(HttpUtils.NET_ERROR)) {
                        BaseUtil.logDebugMsg(TAG, "获取服务端易盾设备id超时");
                        callable.call("");
                        return;
                    }
                    NewBaseBean2 tBean = JsonUtil.getInstance().fromJson(result, NewBaseBean2.class);
                    if (tBean == null) {
                        BaseUtil.logDebugMsg(TAG, "获取服务端易盾设备id解析数据失败");
                        callable.call("");
                        return;
                    }

                    if ("success".equals(tBean.getStatus())) {
                        // On success the response's data is read as a map, and only its "deviceId"
                        // entry is used.
                        Map<String, Object> map = (Map<String, Object>) tBean.getData();
                        String deviceId = String.valueOf(map.get("deviceId"));
                        if (!PreCheck.isAnyBlankOrNull(deviceId)) {
                            // The id goes to the caller before it is persisted; after the put
                            // succeeds, later getDyDevice calls return it from SharedPreferences.
                            callable.call(deviceId);
                            SharedPreferencesUtil.put(context, LOCAL_DEVICE_KEY, deviceId);
                            BaseUtil.logDebugMsg(TAG, "获取服务端易盾设备id成功，并保存到本地：" + deviceId);
                        } else {
                            BaseUtil.logDebugMsg(TAG, "获取服务端易盾设备id返回空");
                            callable.call("");
                        }
                    } else {
                        BaseUtil.logDebugMsg(TAG, "获取服务端易盾设备id失败:" + tBean.getMessage());
                        callable.call("");
                    }
                } catch (Exception e) {
                    BaseUtil.logDebugMsg(TAG, "获取服务端易盾设备id出现异常");
                    callable.call("");
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 初始化登录用户指纹设备信息上报到服务器
     *
     * @param context
     * @param sid
     * @param userName
     */
    public void reportYdDeviceId(final Context context, final String sid, final String userName) {
        try {
            // Only the value "2" disables reporting; an absent entry becomes the string "null",
            // which does not match, so reporting continues. An exception here, as from any step,
            // is caught below and ends the call silently.
            String neSwitch =String.valueOf(SdkConfigManager.getInstanse().getPlugConfig("nedevice").get("neSwitch"));
            if (!PreCheck.isAnyBlankOrNull(neSwitch)&&"2".equals(neSwitch)){
                BaseUtil.logDebugMsg(TAG, "sdk配置中关闭了易盾上报开关");
                return;
            }
            if (PreCheck.isAnyBlankOrNull(sid)) {
                BaseUtil.logDebugMsg(TAG, "上报易盾指纹设备信息sid为空");
                return;
            }
            //避免重复上报，同一个sid同一天最多上报一次
            String date = String.valueOf(SharedPreferencesUtil.get(context, sid, ""));
            if (!PreCheck.isAnyBlankOrNull(date)){
                BaseUtil.logDebugMsg(TAG, "该sid本地有上报易盾设备记录："+date);
                Date now = new Date();
                if (DateUtil.getDateStrCompact(now).equals(date)){
                    BaseUtil.logDebugMsg(TAG, "该sid当天有上报易盾设备信息的记录");
                    return;
                }
            }
            BaseUtil.logDebugMsg(TAG, "开始上报易盾设备信息");

            // A token kept by initYdToken or an earlier report avoids starting the plugin again;
            // it is also passed as msg, which reportYdDevice only reads when the token is blank.
            if (!PreCheck.isAnyBlankOrNull(mYdToken)) {
                BaseUtil.logDebugMsg(TAG, "使用内存中的易盾token上报易盾设备信息");
                reportYdDevice(context,mYdToken,sid,userName,mYdToken);
                return;
            }

            if (neDevice == null) {
                neDevice = PlugManager.getInstance().getToolPlug("NeDevice", context);
            }
            if (neDevice == null) {
                BaseUtil.logDebugMsg(TAG, "未配置易盾指纹插件");
                return;
            }

            neDevice.start(context, new Callable() {
                @Override
                public void call(Object data) {
                    try {
                        String result = String.valueOf(data);
                        Map<String, String> resultMap = JsonUtil.getInstance().fromJson(result, Map.class);
                        String code = resultMap.get("code");
                        String msg = resultMap.get("msg");
                        if ("1".equals(code)) {
                            mYdToken = msg;
                            BaseUtil.logDebugMsg(TAG, "易盾指纹插件获取的token为：" + mYdToken);
                        } else {
                            BaseUtil.logDebugMsg(TAG, "易盾指纹插件获取token失败");
                        }
                        // The report is sent even when the plugin failed: mYdToken then keeps
                        // whatever value it held, and msg carries the plugin's message so the
                        // server can record why no token came.
                        reportYdDevice(context,mYdToken,sid,userName,msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, "");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Assembles the device report. It sends the same createDate/sign pair as getDeviceId plus
     * account, game and channel fields, and an "extend" JSON string with device details. On server
     * success it records today's date under the sid.
     */
    private void reportYdDevice(final Context context, String token, final String sid, String userName, String msg) {
        try {
            Map<String, String> params = new HashMap<>();
            Map<String, String> extendMap = new HashMap<>();
            String createDate = DateUtil.getTimeFormat(new Date(), "yyyy-MM-dd HH:mm:ss");
            String sign = MD5Util.getMD5(SdkConstant.G_2 + createDate).toLowerCase();

            // Each field is filled only while blank, so a lookup that returns blank is simply
            // tried again on the next report.
            if (PreCheck.isAnyBlankOrNull(mGame)) {
                mGame = PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME);
            }
            if (PreCheck.isAnyBlankOrNull(mChannel)) {
                mChannel = PropertiesUtil.getPropertiesValue(PropertiesUtil.CHANNEL_TYPE);
            }
            if (PreCheck.isAnyBlankOrNull(mMac)) {
                mMac = AesUtil.aesEncrypt(PhoneUtil.getWdMac(context));
            }
            if (PreCheck.isAnyBlankOrNull(mSdkVersion)) {
                mSdkVersion = PropertiesUtil.getPropertiesValue(PropertiesUtil.SDK_VERSION_NAME);
            }
            if (PreCheck.isAnyBlankOrNull(mScreenDpi)) {
                mScreenDpi = PhoneUtil.getResolution(context);
            }

            params.put("createDate", createDate);
            params.put("sign", sign);
            // The account name is the channel followed directly by the sid, for example channel
            // "abc" and sid "123" give "abc123".
            params.put("accountName", mChannel + sid);
            params.put("gameCode", mGame);
            params.put("channel", mChannel);
            if (!PreCheck.isAnyBlankOrNull(userName)){
                // The username is encrypted and sent only when non-blank; otherwise the key is
                // left out of params.
                params.put("username", AesUtil.aesEncrypt(userName));
            }
            // A blank token is still sent as an empty "token" entry, with the plugin's message
            // placed in extend instead.
            if (PreCheck.isAnyBlankOrNull(token)) {
                params.put("token", "");
                //err返回表示易盾插件获取token失败原因
                extendMap.put("msg",msg);
            } else {
                params.put("token", AesUtil.transStr(token));
            }

            extendMap.put("encode", "1");
            extendMap.put("mac", mMac);
            extendMap.put("sdkVersion", mSdkVersion);
            extendMap.put("screenDpi", mScreenDpi);
            String extend = JsonUtil.getInstance().toJson(extendMap);
            // extend is serialized to a JSON string first and then embedded as a string value, so
            // the outer JSON contains JSON text nested inside it.
            params.put("extend", extend);
            String body = "params=" + JsonUtil.getInstance().toJson(params);
            String url = SdkConfigManager.getInstanse().getLogmonitorUrl() + GET_YIDUN_DEVICE_URL;
            HttpUtils.asyncPost(url, body, new Callable<String>() {
                @Override
                public void call(String result) {
                    try {
                        // Unlike getDeviceId, nothing is called back here: every failure is only
                        // logged, and the sid's date is left unchanged so the report can be
                        // retried.
                        if (result.contains(HttpUtils.NET_ERROR)) {
                            BaseUtil.logDebugMsg(TAG, "上报服务端易盾设备信息超时");
                            return;
                        }
                        NewBaseBean2 tBean = JsonUtil.getInstance().fromJson(result, NewBaseBean2.class);
                        if (tBean == null) {
                            BaseUtil.logDebugMsg(TAG, "上报服务端易盾设备信息解析数据失败");
                            return;

                        }
                        if ("success".equals(tBean.getStatus())) {
                            Date now = new Date();
                            String nowStr =  DateUtil.getDateStrCompact(now);
                            // Stores the same compact date format that reportYdDeviceId compares
                            // against, which limits each sid to one successful report per calendar
                            // day.
                            SharedPreferencesUtil.put(context, sid, nowStr);
                            BaseUtil.logDebugMsg(TAG, "上报服务端易盾设备信息成功"+sid+"："+nowStr);
                        } else {
                            BaseUtil.logDebugMsg(TAG, "上报服务端易盾设备信息失败:" + tBean.getMessage());
                        }
                    } catch (Exception e) {
                        BaseUtil.logDebugMsg(TAG, "上报服务端易盾设备信息出现异常");
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 初始化获取易盾指纹token并保存，便于后续上报
     *
     * @param context
     */
    public void initYdToken(final Context context) {
        try {
            String neSwitch =String.valueOf(SdkConfigManager.getInstanse().getPlugConfig("nedevice").get("neSwitch"));
            if (!PreCheck.isAnyBlankOrNull(neSwitch)&&"2".equals(neSwitch)){
                BaseUtil.logDebugMsg(TAG, "sdk配置中关闭了易盾上报开关");
                return;
            }
            if (neDevice == null) {
                neDevice = PlugManager.getInstance().getToolPlug("NeDevice", context);
            }
            if (neDevice == null) {
                BaseUtil.logDebugMsg(TAG, "未配置易盾指纹插件");
                return;
            }

            neDevice.start(context, new Callable() {
                @Override
                public void call(Object data) {
                    try {
                        String result = String.valueOf(data);
                        Map<String, String> resultMap = JsonUtil.getInstance().fromJson(result, Map.class);
                        String code = resultMap.get("code");
                        String msg = resultMap.get("msg");
                        // On failure mYdToken keeps its previous value, so an earlier good token
                        // is not cleared.
                        if ("1".equals(code)) {
                            mYdToken = msg;
                            BaseUtil.logDebugMsg(TAG, "易盾指纹插件获取的token为：" + mYdToken);
                        } else {
                            BaseUtil.logDebugMsg(TAG, "易盾指纹插件获取token失败");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, "");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" until the callback started by setDyDeviceId has run, which may happen after a
     * network round trip.
     */
    public String getYdDeviceId() {
        return mYdDeviceId;
    }

    public void setYdDeviceId(String ydDeviceId) {
        this.mYdDeviceId = ydDeviceId;
    }

    public String getYdToken() {
        return mYdToken;
    }

    /**
     * Setting a non-blank token here makes reportYdDeviceId use it directly without starting the
     * plugin.
     */
    public void setYdToken(String ydToken) {
        mYdToken = ydToken;
    }
}
