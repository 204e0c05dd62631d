/*
 * Server reply envelope filled by JSON parsing; the fields are exposed only through getters, and
 * data may hold any JSON value.
 */
package com.pritatix.sdk.bean;

/**
 * 服务端通用返回：status、message、data
 */
public class NewBaseBean2 {

    private String status;
    private String message;
    private Object data;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
