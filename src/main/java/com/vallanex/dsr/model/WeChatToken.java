/*
 * A read-only reply to WeChat's token exchange: an access token and openid on success, errcode and
 * errmsg otherwise. An errcode that was never set stays 0.
 */
package com.vallanex.dsr.model;

public class WeChatToken {
    private String access_token;
    private String openid;
    private int errcode;
    private String errmsg;

    public String getAccess_token() {
        return access_token;
    }

    public String getOpenid() {
        return openid;
    }

    public int getErrcode() {
        return errcode;
    }

    public String getErrmsg() {
        return errmsg;
    }
}
