/*
 * Holds the four string fields of the request envelope, set through setters and read through
 * getters with no checks. Any field left unset stays null.
 */
package com.seltalia.wisdomclean.mvp.model;

/**
 * The signed envelope every request body travels in: data holds the encrypted body.
 */
public class AppRequest {
    private String channel;
    private String sign;
    private String check;
    private String data;

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getCheck() {
        return check;
    }

    public void setCheck(String check) {
        this.check = check;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
