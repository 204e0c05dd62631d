package com.pritatix.sdk.plug.base;

import android.content.Context;

import com.pritatix.sdk.callback.Callable;

/**
 * 工具插件，由 PlugManager 按配置的 className 创建
 */
public abstract class ToolPlug {

    /**
     * 启动插件，结果通过callable回调
     */
    public abstract void start(Context context, Callable callable, String param);

    /**
     * 用户事件（register、login、pay、logout）
     */
    public abstract void onEvent(String event, String id);
}
