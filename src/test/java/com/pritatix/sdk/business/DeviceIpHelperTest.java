package com.pritatix.sdk.business;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.pritatix.sdk.Await;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.business.helper.DeviceIpHelper;
import com.pritatix.sdk.util.AesUtil;
import com.pritatix.stub.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DeviceIpHelperTest {

    private Activity activity;
    private StubServer server;

    @Before
    public void startSdk() throws Exception {
        server = StubServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Await.startSdk(activity);
    }

    private JSONObject ask(DeviceIpHelper helper, String type) throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        helper.getDeviceIPAsync(activity, type, result::set);
        Await.until("the IP result", () -> result.get() != null);
        return new JSONObject(result.get());
    }

    @Test
    public void asksTheIpServiceForPlainAndEncryptedIp() throws Exception {
        int hits = server.hits("/ip");
        JSONObject plain = ask(DeviceIpHelper.getInstance(), "0");
        assertEquals("0", plain.getString("isDefaultIP"));
        assertEquals("127.0.0.1", plain.getString("ip"));
        assertEquals(AesUtil.aesEncrypt("127.0.0.1"), ask(DeviceIpHelper.getInstance(), "1").getString("ip"));
        assertEquals(hits + 2, server.hits("/ip"));
        assertEquals(plain.toString(), new JSONObject(DeviceIpHelper.getInstance().getDeviceIPSync("0")).toString());
    }

    @Test
    public void answersOnTheMainThreadForAnApplicationContext() throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        DeviceIpHelper.getInstance().getDeviceIPAsync(activity.getApplicationContext(), "0", result::set);
        Await.until("the IP result", () -> result.get() != null);
        assertEquals("127.0.0.1", new JSONObject(result.get()).getString("ip"));
    }

    @Test
    public void backupServiceAnswersWhenTheIpServiceFails() throws Exception {
        Map<String, Object> config = SdkConfigManager.getInstanse().getPlugConfig("deviceIp");
        config.put("ipUrl", "http://127.0.0.1:" + StubServer.PORT + "/gone");
        int backupHits = server.hits("/ipbk");

        JSONObject result = ask(new DeviceIpHelper(), "0");

        assertEquals("0", result.getString("isDefaultIP"));
        assertEquals("127.0.0.1", result.getString("ip"));
        assertEquals(backupHits + 1, server.hits("/ipbk"));
    }

    @Test
    public void switchOffAnswersTheDefaultAtOnce() throws Exception {
        SdkConfigManager.getInstanse().getPlugConfig("deviceIp").put("switch", "0");
        int hits = server.hits("/ip");
        AtomicReference<String> result = new AtomicReference<>();

        new DeviceIpHelper().getDeviceIPAsync(activity, "0", result::set);

        JSONObject json = new JSONObject(result.get());
        assertEquals("1", json.getString("isDefaultIP"));
        assertEquals("127.0.0.1", json.getString("ip"));
        assertEquals(hits, server.hits("/ip"));
    }
}
