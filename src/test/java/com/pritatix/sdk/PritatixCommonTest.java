package com.pritatix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import com.pritatix.sdk.plug.PlugManager;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.util.SharedPreferencesUtil;
import com.pritatix.stub.NeDevicePlug;
import com.pritatix.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class PritatixCommonTest {

    /** A game whose package name is not the configured one while {@code otherPackage} is set. */
    public static class OtherGameActivity extends Activity {
        volatile String otherPackage;

        @Override
        public String getPackageName() {
            return otherPackage != null ? otherPackage : super.getPackageName();
        }
    }

    private static boolean alertShown(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startNotifiesObserversAndReportsActivationOnce() throws Exception {
        StubServer server = StubServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        long logs = server.eventLogs.stream().filter(e -> "1".equals(e.get("type"))).count();

        Await.startSdk(activity);
        Await.until("the activation event log", () -> server.eventLogs.stream().filter(e -> "1".equals(e.get("type"))).count() == logs + 1);
        Await.until("the analytics activate event", () -> server.shushuEvents.stream()
                .anyMatch(e -> "activate_ltsdk".equals(e.get("#event_name")) && "th5".equals(((Map<?, ?>) e.get("properties")).get("game_code"))));
        assertEquals(1, SharedPreferencesUtil.get(activity, "activate_report_file", "activate_reported_type", 0));
        assertFalse(String.valueOf(SharedPreferencesUtil.get(activity, "preConfig", "language", "")).isEmpty());

        Await.startSdk(activity);
        long restarted = System.currentTimeMillis();
        Await.until("the activation delay to pass", () -> System.currentTimeMillis() > restarted + 1500);
        assertEquals(logs + 1, server.eventLogs.stream().filter(e -> "1".equals(e.get("type"))).count());
    }

    @Test
    public void packageOtherThanConfiguredFailsWithAlert() throws Exception {
        StubServer.start();
        final OtherGameActivity activity = Robolectric.buildActivity(OtherGameActivity.class).setup().get();
        activity.otherPackage = "com.other.game";
        final List<Boolean> results = new ArrayList<>();
        AtomicBoolean notified = new AtomicBoolean();
        PritatixCommon common = new PritatixCommon(result -> {
            results.add(result);
            activity.otherPackage = null;
        });
        common.addObserver((o, arg) -> notified.set(true));
        common.initSDk(activity);

        Await.until("the result callback", () -> !results.isEmpty());
        assertEquals(Arrays.asList(false), results);
        assertTrue(alertShown(ResUtil.getString(activity, "lt_package_abnormal_text")));
        assertFalse(notified.get());
    }

    @Test
    public void urgentNoticeStopsInit() throws Exception {
        StubServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, Object> before = SdkConfigManager.getInstanse().getPlugConfig("urgentNotice");
        AtomicBoolean notified = new AtomicBoolean();
        PritatixCommon common = new PritatixCommon(null);
        common.addObserver((o, arg) -> notified.set(true));
        common.initSDk(activity);
        long end = System.currentTimeMillis() + 10000;
        while (SdkConfigManager.getInstanse().getPlugConfig("urgentNotice") == before && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Map<String, Object> notice = SdkConfigManager.getInstanse().getPlugConfig("urgentNotice");
        notice.put("switch", "1");
        notice.put("title", "停服维护");
        notice.put("content", "服务器维护中");
        try {
            Await.until("the urgent notice", () -> alertShown("停服维护"));
            assertFalse(notified.get());
        } finally {
            notice.put("switch", "0");
        }
    }

    @Test
    public void pluginEventsReachTheConfiguredPlug() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PritatixCommon common = Await.startSdk(activity);
        NeDevicePlug plug = (NeDevicePlug) PlugManager.getInstance().getToolPlug("NeDevice", activity);
        int before = plug.events.size();

        common.registerCallBack("u1", null);
        common.loginCallBack("u2", null);
        common.payCallBack("o3", null);
        common.logoutCallBack("u2", null);

        assertEquals(Arrays.asList("register:u1", "login:u1", "login:u2", "pay:o3", "logout:u2"),
                plug.events.subList(before, plug.events.size()));
    }
}
