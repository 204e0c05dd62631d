/*
 * Holds a logged-in user's name, sid and user id, set once in the constructor and exposed only
 * through getters.
 */
package com.pritatix.sdk.bean;

/**
 * 登录用户信息
 */
public class UserBean {

    private String username;
    private String sid;
    private String userId;

    public UserBean(String username, String sid, String userId) {
        this.username = username;
        this.sid = sid;
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public String getSid() {
        return sid;
    }

    public String getUserId() {
        return userId;
    }
}
