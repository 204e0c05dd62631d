/*
 * Keeps one shared instance whose sid gates pay and logout and is cleared by initSdk. Every answer
 * is posted to the main looper, so receivers see it only after the calling method has returned and
 * the looper has run. Arguments are handed to a subscribed method by position: missing ones become
 * null, extra ones are dropped, and a call that throws is printed and skipped.
 */
package cn.uc.gamesdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.param.SDKParams;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the UC channel's sign-in and billing SDK (not this project's, served by no registry): the members
 * UcSdkUser calls. It answers on the main looper by calling the registered receivers' {@code @Subscribe(event = N)}
 * methods: 1/2 init, 4/5 login, 13/14 logout, 15 exit, 7 paid, 8 pay page left.
 * Sign-in gives a sid the stand-in server can check: "ucsid" + account + "x" + md5("uc_sid_" + account)[0..8].
 * Billing answers unpaid (8 without 7) unless a test sets it paid with {@link #setPaidForTest(boolean)}.
 */
public class UCGameSdk {

    private static final UCGameSdk INSTANCE = new UCGameSdk();
    private static boolean sPaid = false;

    private final List<SDKEventReceiver> mReceivers = new CopyOnWriteArrayList<>();
    private boolean mInit;
    private String mSid;
    private int mOrderCount;

    public static UCGameSdk defaultSdk() {
        return INSTANCE;
    }

    /**
     * 仅测试调用：支付页按已支付返回
     */
    public static void setPaidForTest(boolean paid) {
        sPaid = paid;
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        mReceivers.add(receiver);
    }

    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        mReceivers.remove(receiver);
    }

    public void initSdk(Activity activity, SDKParams params) {
        ParamInfo info = (ParamInfo) params.get("gameParams");
        mInit = info != null && info.getGameId() > 0;
        mSid = null;
        if (mInit) {
            send(1);
        } else {
            send(2, "gameId error");
        }
    }

    public void login(Activity activity, String param) {
        if (!mInit) {
            send(5, "sdk not init");
            return;
        }
        String account = String.valueOf(Math.abs(activity.getPackageName().hashCode()) % 100000000);
        mSid = "ucsid" + account + "x" + md5("uc_sid_" + account).substring(0, 8);
        send(4, mSid);
    }

    public void logout(Activity activity, String param) {
        if (mSid == null) {
            send(14);
            return;
        }
        mSid = null;
        send(13);
    }

    public void pay(Activity activity, SDKParams params) {
        for (String key : new String[]{"cpOrderId", "amount", "accountId", "sign"}) {
            Object value = params.get(key);
            if (value == null || String.valueOf(value).isEmpty()) {
                throw new IllegalArgumentException(key + " is required");
            }
        }
        if (mSid == null) {
            throw new IllegalStateException("not logged in");
        }
        OrderInfo info = new OrderInfo("uc" + (++mOrderCount), String.valueOf(params.get("cpOrderId")),
                String.valueOf(params.get("amount")));
        if (sPaid) {
            send(7, info);
        }
        send(8, info);
    }

    public void exit(Activity activity, String param) {
        send(15);
    }

    public void submitRoleData(Activity activity, SDKParams params) {
        for (String key : new String[]{"roleId", "roleName", "roleLevel", "roleCTime", "zoneId", "zoneName"}) {
            if (params.get(key) == null) {
                throw new IllegalArgumentException(key + " is required");
            }
        }
    }

    /**
     * 主线程回调各receiver中 @Subscribe(event) 的方法
     */
    private void send(final int event, final Object... args) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (SDKEventReceiver receiver : mReceivers) {
                    for (Method method : receiver.getClass().getDeclaredMethods()) {
                        Subscribe subscribe = method.getAnnotation(Subscribe.class);
                        if (subscribe == null || subscribe.event() != event) {
                            continue;
                        }
                        try {
                            method.setAccessible(true);
                            Object[] values = new Object[method.getParameterCount()];
                            System.arraycopy(args, 0, values, 0, Math.min(args.length, values.length));
                            method.invoke(receiver, values);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
