/*
 * Getter-only view of the user; VipManager stores it as JSON and reads it back, so every field
 * here round-trips through that string.
 */
package com.seltalia.wisdomclean.mvp.model;

/**
 * The signed-in user as the backend returns it. expireTime above zero means a member.
 */
public class UserBean {
    private String token;
    private String idcode;
    private String mobile;
    /**
     * A long that VipManager compares with zero; 0, which is also the value when the field is
     * absent, means no membership.
     */
    private long expireTime;
    private boolean isForever;
    private int activiteFlag;

    public String getToken() {
        return token;
    }

    public String getIdcode() {
        return idcode;
    }

    public String getMobile() {
        return mobile;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public boolean isForever() {
        return isForever;
    }

    public int getActiviteFlag() {
        return activiteFlag;
    }
}
