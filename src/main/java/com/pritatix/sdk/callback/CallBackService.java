/*
 * Contract for registering a game callback under an id for each of six SDK results: register,
 * login, pay, cancel, quit and logout.
 */
package com.pritatix.sdk.callback;

/**
 * 插件回调服务
 */
public interface CallBackService {

    void registerCallBack(String id, IPritaTixCallback callback);

    void loginCallBack(String id, IPritaTixCallback callback);

    void payCallBack(String id, IPritaTixCallback callback);

    void cancelCallBack(String id, IPritaTixCallback callback);

    void quitCallBack(String id, IPritaTixCallback callback);

    void logoutCallBack(String id, IPritaTixCallback callback);
}
