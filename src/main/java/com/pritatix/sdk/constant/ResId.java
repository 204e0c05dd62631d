/*
 * String constants naming two button view resources, nested under id in the layout of Android's R
 * class.
 */
package com.pritatix.sdk.constant;

/**
 * 资源名
 */
public class ResId {

    public static class id {
        public static final String lt_btn_positive = "lt_btn_positive";
        public static final String lt_btn_negative = "lt_btn_negative";
    }
}
