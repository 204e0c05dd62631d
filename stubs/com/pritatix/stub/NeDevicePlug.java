package com.pritatix.stub;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.Gson;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.plug.base.ToolPlug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the NeDevice plug (a device-fingerprint SDK wrapped as a ToolPlug; the SDK is not rebuilt here).
 * Named in ltsdk_config.json (plug.NeDevice.className) so that PlugManager loads it. start answers
 * {"code":"1","msg":token} with a token made from the device's data; the user events it is handed are kept
 * in {@link #events}, as the fingerprint SDK binds them to the device.
 */
public class NeDevicePlug extends ToolPlug {

    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Override
    public void start(Context context, Callable callable, String param) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String device = androidId + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.VERSION.SDK_INT
                + "|" + context.getPackageName();
        Map<String, String> result = new LinkedHashMap<>();
        result.put("code", "1");
        result.put("msg", "ne_" + StubServer.md5(device) + "+" + Long.toHexString(System.currentTimeMillis()));
        callable.call(new Gson().toJson(result));
    }

    @Override
    public void onEvent(String event, String id) {
        events.add(event + ":" + id);
    }
}
