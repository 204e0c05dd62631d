/*
 * Holds one shared constant that its comment describes as a signing key.
 */
package com.pritatix.sdk;

public class SdkConstant {

    /**
     * 易盾设备id服务签名key
     */
    public static final String G_2 = "pritatix_yd_device_sign_2024";
}
