package com.pritatix.sdk.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.pritatix.sdk.Await;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.callback.IPritaTixCallback;
import com.pritatix.sdk.channel.uc.UcSdkUser;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.util.SetTestEnvUtil;
import com.pritatix.stub.StubServer;

import cn.uc.gamesdk.UCGameSdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UcSdkUserTest {

    private static final String ORDER_PATH = "/pay/channel/order";
    private StubServer mServer;
    private Activity mActivity;
    private UcSdkUser mUser;
    private final List<JSONObject> mResults = new ArrayList<>();
    private final IPritaTixCallback mCallback = new IPritaTixCallback() {
        @Override
        public void onResult(String result) {
            try {
                mResults.add(new JSONObject(result));
            } catch (Exception e) {
                throw new IllegalStateException(result, e);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        mServer = StubServer.start();
        Activity activity = mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        SetTestEnvUtil.getInstance().setSdkEnv(activity, true);
        final List<Integer> config = new ArrayList<>();
        SdkConfigManager.getInstanse().initConfig(activity, r -> config.add(r));
        Await.until("config", () -> !config.isEmpty());
        assertEquals(1, (int) config.get(0));
        mUser = new UcSdkUser(activity, "th5");
    }

    @After
    public void tearDown() {
        mUser.onDestroy();
        UCGameSdk.setPaidForTest(false);
    }

    private void init() {
        final List<Boolean> init = new ArrayList<>();
        mUser.init(ok -> init.add(ok));
        Await.until("init", () -> !init.isEmpty());
        assertTrue(init.get(0));
    }

    private JSONObject next(String what) {
        final int count = mResults.size();
        Await.until(what, () -> mResults.size() > count);
        return mResults.get(count);
    }

    private String login() throws Exception {
        final int count = mResults.size();
        mUser.doSdkLogin(mCallback);
        Await.until("login", () -> mResults.size() > count);
        JSONObject login = mResults.get(count);
        assertEquals(login.toString(), "1", login.getString("status"));
        return login.getString("userId");
    }

    private JSONObject pay(String userId) {
        final int count = mResults.size();
        mUser.doSdkPay("{\"amount\":600,\"extInfo\":\"ext-1\",\"roleId\":\"r1\",\"userId\":\"" + userId + "\"}", mCallback);
        Await.until("pay", () -> mResults.size() > count);
        return mResults.get(count);
    }

    @Test
    public void initLoginPayLogoutQuit() throws Exception {
        init();
        int verified = mServer.hits("/channel/uc.do");
        String userId = login();
        assertEquals(verified + 1, mServer.hits("/channel/uc.do"));
        assertTrue(userId, userId.startsWith("uc"));

        int orders = mServer.hits(ORDER_PATH);
        JSONObject pay = pay(userId);
        assertEquals(orders + 1, mServer.hits(ORDER_PATH));
        // 下单成功、渠道未支付：失败信息不带下单错误码
        assertEquals(pay.toString(), "2", pay.getString("status"));
        assertEquals(ResUtil.getString(mActivity, "lt_pay_fail_msg"), pay.getString("memo"));

        mUser.doSdkLogout(mCallback);
        assertEquals("1", next("logout").getString("status"));
        mUser.doSdkQuit(mCallback);
        assertEquals("1", next("quit").getString("status"));
    }

    @Test
    public void loginBeforeInitFails() throws Exception {
        mUser.doSdkLogin(mCallback);
        JSONObject result = next("login");
        assertEquals("2", result.getString("status"));
        assertEquals(-6, result.getInt("code"));
    }

    @Test
    public void paidOrderIsSuccess() throws Exception {
        init();
        String userId = login();
        UCGameSdk.setPaidForTest(true);
        JSONObject pay = pay(userId);
        assertEquals(pay.toString(), "1", pay.getString("status"));
    }
}
