/*
 * A singleton creates ToolPlug instances by reflection and caches them by name in load order.
 * initOnActivity loads one for each name under the config's plug section. getToolPlug loads lazily
 * from plug.<name>.className and caches successes only. The event methods call onEvent on every
 * cached plug in load order. getToolPlug and dispatch both synchronize on the manager, so loading
 * and dispatching never interleave.
 */
package com.pritatix.sdk.plug;

import android.app.Activity;
import android.content.Context;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.plug.base.ToolPlug;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.PreCheck;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 插件管理：按配置 plug.<name>.className 反射创建插件并分发用户事件
 */
public class PlugManager {

    /**
     * LinkedHashMap keeps load order, which is the order dispatch calls the plugs.
     */
    private final Map<String, ToolPlug> mPlugs = new LinkedHashMap<>();

    private static class PlugManagerHolder {
        private static final PlugManager INSTANCE = new PlugManager();
    }

    public static PlugManager getInstance() {
        return PlugManagerHolder.INSTANCE;
    }

    public void initOnActivity(Activity activity) {
        for (String name : SdkConfigManager.getInstanse().getPlugNames()) {
            getToolPlug(name, activity);
        }
    }

    /**
     * 未配置返回null
     */
    public synchronized ToolPlug getToolPlug(String name, Context context) {
        // A cached name always returns the same instance; failures are not cached, so later calls
        // retry.
        if (mPlugs.containsKey(name)) {
            return mPlugs.get(name);
        }
        String className = String.valueOf(SdkConfigManager.getInstanse().getPlugConfig(name).get("className"));
        if (PreCheck.isAnyBlankOrNull(className)) {
            return null;
        }
        try {
            // Needs a public no-arg constructor. A class that is not a ToolPlug throws
            // ClassCastException, which is caught and returns null.
            ToolPlug plug = (ToolPlug) Class.forName(className).newInstance();
            mPlugs.put(name, plug);
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "加载插件：" + name);
            return plug;
        } catch (Exception e) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "加载插件失败：" + name + " " + e);
            return null;
        }
    }

    private synchronized void dispatch(String event, String id) {
        // An exception from one plug leaves dispatch and skips the plugs after it.
        for (ToolPlug plug : mPlugs.values()) {
            plug.onEvent(event, id);
        }
    }

    public void register(String id) {
        dispatch("register", id);
    }

    public void login(String id) {
        dispatch("login", id);
    }

    public void pay(String id) {
        dispatch("pay", id);
    }

    public void logout(String id) {
        dispatch("logout", id);
    }
}
