/*
 * Pairs a document type number with an md5 string, both set only by the constructor and with no
 * getters.
 */
package com.pritatix.sdk.bean;

/**
 * 协议上报项：文档类型与md5
 */
public class PolicyReportTypeItemBean {

    private int type;
    private String md5;

    public PolicyReportTypeItemBean(int type, String md5) {
        this.type = type;
        this.md5 = md5;
    }
}
