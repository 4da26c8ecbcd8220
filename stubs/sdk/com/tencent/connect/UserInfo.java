// Stand-in for the QQ SDK's UserInfo (a sign-in service, not served here): a plain profile for the token's openid.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) throws JSONException {
        listener.onComplete(new JSONObject().put("nickname", "QQ用户" + token.getOpenId()).put("gender", "男")
                .put("figureurl_qq_2", ""));
    }
}
