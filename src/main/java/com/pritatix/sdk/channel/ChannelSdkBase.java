/*
 * Base for channel SDK adapters, which implement init, login, pay, quit and the reports.
 * loginVerify and generateOrder post to the server on new threads and unwrap the reply with
 * getSuccessData. They pass the data map to a subclass interface that builds a Bundle, then on the
 * main thread call notifyResult or doChannelPay. Every result reaches the game as JSON through
 * mIPritaTixCallback, which subclasses set; without it, results are dropped. generateOrder sets
 * isPaying, and handler codes 5 and 6 clear it.
 */
package com.pritatix.sdk.channel;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.bean.NewBaseBean2;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.callback.IPritaTixCallback;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.HttpUtils;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.PropertiesUtil;
import com.pritatix.sdk.util.ResUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 渠道sdk基类：登录验证、下单，结果以json通知游戏
 */
public abstract class ChannelSdkBase {

    // 渠道下单接口
    private static final String ORDER_PATH = "/pay/channel/order";

    protected Activity mActivity;
    protected String mGame;
    protected String mChannelNo;
    // 渠道登录验证接口，子类在init中设置
    protected String mLoginVerifyUrl;
    // 数字游戏编码为jys渠道
    protected boolean isJysChannel;
    /**
     * Set true when an order starts and cleared only by handler codes 5 and 6.
     */
    protected boolean isPaying;
    /**
     * notifyResult drops every result while this is null.
     */
    protected IPritaTixCallback mIPritaTixCallback;

    /**
     * 主线程通知游戏：5 支付成功，6 支付失败，7 注销（data中status为2时失败），8 退出
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper()) {
        // Builds a fresh result from msg.what; unknown codes return without notifying. For
        // example, code 6 with memo "x" gives status "2" and memo "x"; with no memo it uses the
        // lt_pay_fail_msg string.
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            Bundle result = new Bundle();
            switch (msg.what) {
                case 5:
                    isPaying = false;
                    result.putString("status", "1");
                    result.putString("memo", "支付成功");
                    break;
                case 6:
                    isPaying = false;
                    result.putString("status", "2");
                    result.putString("memo", data.getString("memo", ResUtil.getString(mActivity, "lt_pay_fail_msg")));
                    break;
                case 7:
                    // For code 7, only data status "2" means failure; any other or missing status
                    // reports success.
                    if ("2".equals(data.getString("status"))) {
                        result.putString("status", "2");
                        result.putString("memo", data.getString("memo"));
                    } else {
                        result.putString("status", "1");
                        result.putString("memo", "注销成功");
                    }
                    break;
                case 8:
                    result.putString("status", "1");
                    result.putString("memo", "退出游戏");
                    break;
                default:
                    return;
            }
            notifyResult(result);
        }
    };

    /**
     * Reads the channel number from the config singleton once, at construction.
     */
    public ChannelSdkBase(Activity activity, String gameId) {
        mActivity = activity;
        mGame = gameId;
        mChannelNo = SdkConfigManager.getInstanse().getChannelNo();
        isJysChannel = PreCheck.isNum(mGame);
    }

    public interface IChannelLoginData {
        Bundle onLoginVerify(Map<String, String> data);
    }

    public interface IChannelPayData {
        Bundle onGenerateOrder(Map<String, String> data);
    }

    public abstract void init(Callable<Boolean> callback);

    public abstract void doSdkLogin(IPritaTixCallback callback);

    public abstract void doSdkLogout(IPritaTixCallback callback);

    public abstract void doSdkPay(String payInfo, IPritaTixCallback callback);

    public abstract void doChannelPay(Bundle bundle);

    public abstract void doSdkQuit(IPritaTixCallback callback);

    public abstract void loginReport(String roleInfo);

    public abstract void levelUpReport(String roleInfo);

    public abstract void onDestroy();

    /**
     * 登录验证的公共参数
     */
    public Map<String, Object> getVerifyParams() {
        // Returns a new map each call, so subclasses can add channel fields without sharing state.
        Map<String, Object> params = new HashMap<>();
        params.put("game", mGame);
        params.put("channelNo", mChannelNo);
        params.put("sdkVersion", PropertiesUtil.getPropertiesValue(PropertiesUtil.SDK_VERSION_NAME));
        return params;
    }

    /**
     * 子线程请求服务端验证登录，成功后由子类组装登录结果
     */
    public void loginVerify(final Map<String, Object> params, final IChannelLoginData loginData) {
        // The network call runs off the caller's thread; results come back through the main-thread
        // handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The URL is the login channel base plus the subclass's verify path; params
                    // values are turned into strings.
                    String result = HttpUtils.post(SdkConfigManager.getInstanse().getLoginChannelUrl() + mLoginVerifyUrl, toStringMap(params));
                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "渠道登录验证：" + result);
                    // An exact network-error reply gives code -2 and carries the raw result as
                    // memo.
                    if (HttpUtils.NET_ERROR.equals(result)) {
                        loginFailNotify(-2, result);
                        return;
                    }
                    Map<String, String> data = getSuccessData(result);
                    if (data == null) {
                        loginFailNotify(-3, "登录验证失败");
                        return;
                    }
                    // The subclass fills the bundle first; status and memo then overwrite any keys
                    // of the same name.
                    final Bundle bundle = loginData.onLoginVerify(data);
                    bundle.putString("status", "1");
                    bundle.putString("memo", "登录成功");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyResult(bundle);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, including one thrown in onLoginVerify, reports code -3.
                    loginFailNotify(-3, "登录验证失败");
                }
            }
        }).start();
    }

    /**
     * Posts a Runnable instead of a message, so the handler's switch is bypassed and the int code
     * reaches the JSON.
     */
    public void loginFailNotify(int code, String msg) {
        final Bundle bundle = new Bundle();
        bundle.putString("status", "2");
        bundle.putInt("code", code);
        bundle.putString("memo", msg);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyResult(bundle);
            }
        });
    }

    /**
     * 游戏传入的支付json，解析失败返回null
     */
    public Map<String, Object> getPayParams(String json) {
        // Returns a raw Map; per its comment it is null when parsing fails.
        return JsonUtil.getInstance().fromJson(json, Map.class);
    }

    /**
     * 下单参数：游戏的支付参数加上游戏、渠道、sdk版本
     */
    public Map<String, String> payFormat(Map<String, Object> params) {
        Map<String, String> order = new HashMap<>();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Numbers are normalized through BigDecimal: Double 600.0 gives "600", and 1.0E7 gives
            // "10000000" instead of "1.0E7".
            Object value = entry.getValue();
            // json数字解析为Double，600.0按600下单
            order.put(entry.getKey(), value instanceof Number
                    ? new BigDecimal(String.valueOf(value)).stripTrailingZeros().toPlainString() : String.valueOf(value));
        }
        // These three are put after the loop, so they overwrite game-supplied keys of the same
        // name.
        order.put("game", mGame);
        order.put("channelNo", mChannelNo);
        order.put("sdkVersion", PropertiesUtil.getPropertiesValue(PropertiesUtil.SDK_VERSION_NAME));
        return order;
    }

    /**
     * 子线程向服务端下单，成功后在主线程调起渠道支付
     */
    public void generateOrder(final Map<String, String> order, final IChannelPayData payData) {
        // Set on the caller's thread before the request starts, so it is already true when this
        // method returns.
        isPaying = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = HttpUtils.post(SdkConfigManager.getInstanse().getPayUrl() + ORDER_PATH, order);
                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "渠道下单：" + result);
                    Map<String, String> data = getSuccessData(result);
                    // A failed envelope or blank orderNo reports suffix (-2); any exception
                    // reports (-3). Both go through payFailNotify, which clears isPaying.
                    if (data == null || PreCheck.isAnyBlankOrNull(data.get("orderNo"))) {
                        payFailNotify(ResUtil.getString(mActivity, "lt_pay_fail_msg") + "(-2)");
                        return;
                    }
                    final Bundle bundle = payData.onGenerateOrder(data);
                    // The server orderNo is added to the subclass bundle as pritatixNo,
                    // overwriting any such key.
                    bundle.putString("pritatixNo", data.get("orderNo"));
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // doChannelPay always runs on the main thread.
                            doChannelPay(bundle);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    payFailNotify(ResUtil.getString(mActivity, "lt_pay_fail_msg") + "(-3)");
                }
            }
        }).start();
    }

    /**
     * Sends code 6, so the handler clears isPaying and reports status "2" with this memo.
     */
    public void payFailNotify(String msg) {
        Message message = mHandler.obtainMessage(6);
        Bundle data = new Bundle();
        data.putString("memo", msg);
        message.setData(data);
        mHandler.sendMessage(message);
    }

    /**
     * 服务端返回 status 为 success 时取 data，否则返回null
     */
    private Map<String, String> getSuccessData(String result) {
        NewBaseBean2 bean = JsonUtil.getInstance().fromJson(result, NewBaseBean2.class);
        // Returns null for an unparsed reply, a status other than "success", or data that is not a
        // JSON object. For example, {"status":"success","data":{"orderNo":"A1"}} yields
        // {orderNo=A1}.
        if (bean == null || !"success".equals(bean.getStatus()) || !(bean.getData() instanceof Map)) {
            return null;
        }
        return toStringMap((Map<String, Object>) bean.getData());
    }

    /**
     * String.valueOf turns null values into the text "null".
     */
    private Map<String, String> toStringMap(Map<String, Object> map) {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            result.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return result;
    }

    /**
     * 结果Bundle转json回调给游戏
     */
    private void notifyResult(Bundle bundle) {
        // Results are silently dropped when no game callback is set.
        if (mIPritaTixCallback == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            // Every bundle key is copied, so a login failure becomes e.g.
            // {"status":"2","code":-3,"memo":"登录验证失败"}.
            for (String key : bundle.keySet()) {
                json.put(key, bundle.get(key));
            }
            mIPritaTixCallback.onResult(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
