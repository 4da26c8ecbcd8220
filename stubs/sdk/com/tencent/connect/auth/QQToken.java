// Stand-in for the QQ SDK's QQToken (a sign-in service, not served here): the signed-in user's openid.
package com.tencent.connect.auth;

public class QQToken {
    private String openId;

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }
}
