package com.pritatix.sdk.plug.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.pritatix.sdk.Await;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.plug.PlugManager;
import com.pritatix.sdk.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A game whose config names no NeDevice plug. Its own sandbox (the extra instrumented package) gives it
 * fresh statics, since the helper keeps a plug once it has found one; the stand-in server belongs to the
 * other sandbox, so nothing here is sent anywhere.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.pritatix.sdk.plug")
public class NeDeviceWithoutPlugTest {

    @Test
    public void noPlugGivesNoIdAndNoReport() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<Integer> config = new AtomicReference<>();
        SdkConfigManager.getInstanse().initConfig(activity, config::set);
        Await.until("the config", () -> config.get() != null);
        SdkConfigManager.getInstanse().getPlugConfig("NeDevice").remove("className");

        NeDeviceSdkHelper.getInstanse().setDyDeviceId(activity);
        NeDeviceSdkHelper.getInstanse().reportYdDeviceId(activity, "7003", "player9");

        long start = System.currentTimeMillis();
        Await.until("a while", () -> System.currentTimeMillis() > start + 300);
        assertEquals("", NeDeviceSdkHelper.getInstanse().getYdDeviceId());
        assertNull(PlugManager.getInstance().getToolPlug("NeDevice", activity));
        assertEquals("", SharedPreferencesUtil.get(activity, "7003", ""));
    }
}
