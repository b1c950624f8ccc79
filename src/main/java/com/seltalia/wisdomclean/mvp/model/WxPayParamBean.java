/*
 * Getter-only holder for the pay parameters; only tid and prepayid are exposed. packageValue maps
 * to the JSON key "package", which Java cannot use as a field name.
 */
package com.seltalia.wisdomclean.mvp.model;

import com.google.gson.annotations.SerializedName;

/**
 * The parameters of one WeChat payment, with the order id (tid) the order check asks about.
 */
public class WxPayParamBean {
    private String tid;
    private String appid;
    private String partnerid;
    private String prepayid;
    @SerializedName("package")
    private String packageValue;
    private String noncestr;
    private String timestamp;
    private String sign;

    public String getTid() {
        return tid;
    }

    public String getPrepayid() {
        return prepayid;
    }
}
