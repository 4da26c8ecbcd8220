/*
 * Holds the auth code a WeChat sign-in returns, carried in a MessageEvent.
 */
package com.vallanex.dsr.model;

public class WeiXin {
    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
