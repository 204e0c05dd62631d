/*
 * Receives each SDK result as a single JSON text string.
 */
package com.pritatix.sdk.callback;

/**
 * 游戏方结果回调，result为json串（status、memo、userId等）
 */
public interface IPritaTixCallback {

    void onResult(String result);
}
