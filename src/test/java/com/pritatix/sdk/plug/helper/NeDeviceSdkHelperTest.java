package com.pritatix.sdk.plug.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.pritatix.sdk.Await;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.util.AesUtil;
import com.pritatix.sdk.util.SharedPreferencesUtil;
import com.pritatix.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NeDeviceSdkHelperTest {

    private static final String REPORT = "/yidun_device_log/new/report";
    private Activity activity;
    private StubServer server;

    @Before
    public void startSdk() throws Exception {
        server = StubServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Await.startSdk(activity);
    }

    private void waitFor(long millis) {
        long start = System.currentTimeMillis();
        Await.until("a while", () -> System.currentTimeMillis() > start + millis);
    }

    @Test
    public void deviceIdFromTheServerIsStoredAndReused() {
        NeDeviceSdkHelper helper = NeDeviceSdkHelper.getInstanse();
        helper.setYdDeviceId("");
        helper.setDyDeviceId(activity);
        Await.until("the device id", () -> !helper.getYdDeviceId().isEmpty());
        String deviceId = helper.getYdDeviceId();
        assertTrue(deviceId.startsWith("yd"));
        assertEquals(deviceId, SharedPreferencesUtil.get(activity, "local_device_key", ""));

        int hits = server.hits(REPORT);
        helper.setYdDeviceId("");
        helper.setDyDeviceId(activity);
        assertEquals(deviceId, helper.getYdDeviceId());
        assertEquals(hits, server.hits(REPORT));
    }

    @Test
    public void reportIsSentOncePerSidAndDay() {
        NeDeviceSdkHelper helper = NeDeviceSdkHelper.getInstanse();
        Await.until("the plug's token", () -> !helper.getYdToken().isEmpty());
        int reports = server.deviceReports.size();

        helper.reportYdDeviceId(activity, "7001", "player7");
        Await.until("the device report", () -> server.deviceReports.size() == reports + 1);
        Map<String, Object> report = server.deviceReports.get(reports);
        assertEquals("200017001", report.get("accountName"));
        assertEquals(helper.getYdToken(), report.get("token"));
        assertEquals(AesUtil.aesEncrypt("player7", false), report.get("username"));
        assertTrue(String.valueOf(report.get("extend")).contains("\"sdkVersion\":\"1.0.0\""));
        Await.until("the report recorded", () -> !String.valueOf(SharedPreferencesUtil.get(activity, "7001", "")).isEmpty());

        int hits = server.hits(REPORT);
        helper.reportYdDeviceId(activity, "7001", "player7");
        helper.reportYdDeviceId(activity, "", "player7");
        waitFor(300);
        assertEquals(hits, server.hits(REPORT));
    }

    @Test
    public void switchTwoTurnsReportingOff() {
        SdkConfigManager.getInstanse().getPlugConfig("nedevice").put("neSwitch", "2");
        int hits = server.hits(REPORT);

        NeDeviceSdkHelper.getInstanse().reportYdDeviceId(activity, "7002", "player8");

        waitFor(300);
        assertEquals(hits, server.hits(REPORT));
        assertFalse(String.valueOf(SharedPreferencesUtil.get(activity, "7002", "")).length() > 0);
    }
}
