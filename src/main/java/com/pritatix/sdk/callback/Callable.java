/*
 * Single-method callback carrying one result value of type T.
 */
package com.pritatix.sdk.callback;

/**
 * 通用结果回调
 */
public interface Callable<T> {

    void call(T t);
}
