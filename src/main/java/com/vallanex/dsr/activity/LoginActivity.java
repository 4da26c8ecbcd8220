/*
 * Lets the user sign in with WeChat or QQ once the privacy checkbox is ticked, then logs them in
 * on the app's own server. The WeChat path is split: tapping the icon sends an auth request, and
 * the reply arrives later as a "wxentry" MessageEvent, which runs a token request, a user-info
 * request and then Wechatlogin. The QQ path runs through BaseUiListener, which needs
 * onActivityResult to forward the QQ result, and copies the QQ profile into a WeChatInfo so both
 * paths end in the same Wechatlogin call. A successful login saves the user in SPUtils, posts a
 * VIP query event and closes with result 153.
 */
package com.vallanex.dsr.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.Gson;
import com.vallanex.dsr.R;
import com.vallanex.dsr.http.PayTools;
import com.vallanex.dsr.model.MessageEvent;
import com.vallanex.dsr.model.UserInfoBean;
import com.vallanex.dsr.model.WeChatInfo;
import com.vallanex.dsr.model.WeChatToken;
import com.vallanex.dsr.model.WeiXin;
import com.vallanex.dsr.utils.CommonUtils;
import com.vallanex.dsr.utils.NetHelper;
import com.vallanex.dsr.utils.StatusBarUtil;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.connect.common.Constants;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class LoginActivity extends Activity {
    ImageView lineWechat;
    ImageView line_qq;
    TextView tv_declare;
    AppCompatCheckBox cb_privacy;
    /**
     * Set to this in onCreate and used by the two ClickableSpan handlers to start the document
     * screens; the spans can only be tapped after onCreate has run, so it is set by then.
     */
    Activity activity = null;
    /**
     * Read from the launching intent, 0 when absent; only the value 136 changes the success event
     * from "query_vip" to "query_type_vip".
     */
    int reqCode = 0;
    SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
    /**
     * TO_PAY is 1 and NO_PAY keeps its default of 0; the caller passes one of them under the
     * TO_PAY_VALUE key, and a match with TO_PAY makes a successful login also call
     * PayTools.isThrough.
     */
    public static int TO_PAY = 1;
    public static int NO_PAY;
    public static String TO_PAY_VALUE = "TO_PAY_VALUE";
    private IWXAPI api;
    Tencent mQQTencent;
    /**
     * One listener instance is shared by the login call and the onActivityResult forwarding, so
     * the QQ result always reaches the same handler.
     */
    BaseUiListener mBaseUiListener;
    private UserInfo mUserInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        StatusBarUtil.setStatusBarDarkTheme(this, true);
        tv_declare = findViewById(R.id.tv_declare);
        cb_privacy = findViewById(R.id.cb_privacy);
        lineWechat = findViewById(R.id.line_weichat);
        line_qq = findViewById(R.id.line_qq);
        // Must happen before any WeChat login, because the WeChat result only reaches this screen
        // as an EventBus event; onDestroy undoes it.
        EventBus.getDefault().register(this);
        BarUtils.transparentStatusBar(this);
        reqCode = getIntent().getIntExtra("reqCode", 0);
        try {
            // A failure here is only logged, so setup goes on and the WeChat button is still
            // wired.
            mQQTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this, "com.vallanex.dsr.fileprovider");
        }catch (Exception e){
            LogUtils.w("QQ 登录异常error: " + e.getMessage());
        }
        Tencent.setIsPermissionGranted(true);
        mBaseUiListener = new BaseUiListener();
        // The WeChat API object is registered under the app id right away, before the user can tap
        // the WeChat icon.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        api.registerApp("YOUR_WECHAT_APP_ID");
        activity = this;
        lineWechat.setOnClickListener(view -> {
            // Both login buttons check the privacy box first; when it is unticked only a toast is
            // shown and no login starts.
            if (!cb_privacy.isChecked()){
                ToastUtils.showShort("请您先同意隐私协议");
                return;
            }
            SendAuth.Req req = new SendAuth.Req();
            // The snsapi_userinfo scope grants profile access, which the later /sns/userinfo
            // request relies on; the state value is a fixed string.
            req.scope = "snsapi_userinfo";
            req.state = "test";
            api.sendReq(req);
        });
        line_qq.setOnClickListener(v -> {
            if (!cb_privacy.isChecked()){
                ToastUtils.showShort("请您先同意隐私协议");
                return;
            }
            HashMap<String, Object> maps = new HashMap<>();
            // QQ login options: scope "all", no QR-code login, no download link shown, and
            // landscape restored afterwards.
            maps.put(Constants.KEY_RESTORE_LANDSCAPE, true);
            maps.put(Constants.KEY_SCOPE, "all");
            maps.put(Constants.KEY_QRCODE, false);
            maps.put(Constants.KEY_ENABLE_SHOW_DOWNLOAD_URL, false);
            mQQTencent.login(LoginActivity.this, mBaseUiListener, maps);
        });
        ClickableSpan statementSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(activity, StatementAct.class);
                startActivity(intent);
            }
        };
        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(activity, PriAct.class);
                startActivity(intent);
            }
        };
        // The offsets mark the two bracketed titles: in this 23-character string, characters 8 to
        // 15 are 《用户服务协议》 and 17 to 22 are 《隐私政策》, with 和 at 16 left plain; changing the text
        // means recounting these offsets.
        stringBuilder.append("请勾选阅读并同意《用户服务协议》和《隐私政策》");
        stringBuilder.setSpan(statementSpan, 8, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(privacySpan, 17, 23, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
        tv_declare.setMovementMethod(LinkMovementMethod.getInstance());
        tv_declare.setText(stringBuilder);
    }

    /**
     * Runs on the main thread, so the toasts and the finish call in it are made on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventWeChatLogin(MessageEvent event) {
        String message = event.getMessage();
        if (ObjectUtils.equals(message, "wxentry")) {
            // Trades the one-time code from the WeChat event for an access token and openid using
            // the authorization_code grant; the cast requires the event's object to be a WeiXin.
            String url = NetHelper.weChatApi() + "/sns/oauth2/access_token?appid=YOUR_WECHAT_APP_ID&secret=YOUR_WECHAT_APP_SECRET&code="
                    + ((WeiXin) event.getObj()).getCode() + "&grant_type=authorization_code";
            RequestParams params = new RequestParams(url);
            x.http().post(params, new Callback.CommonCallback<String>() {//获取token
                @Override
                public void onSuccess(String result) {
                    try {
                        Log.w("Login", "onSuccess: 微信返回值");
                        Gson gson = new Gson();
                        WeChatToken weChatToken = gson.fromJson(result, WeChatToken.class);
                        // Gson leaves an absent int at 0, so a reply without an errcode field is
                        // taken as success and the errmsg branch is only reached for a nonzero
                        // code.
                        if (weChatToken.getErrcode() == 0) {
                            // Second request: the token and openid from the first reply fetch the
                            // WeChat profile that is sent to the server.
                            String url1 = NetHelper.weChatApi() + "/sns/userinfo?access_token=" + weChatToken.getAccess_token() + "&openid=" + weChatToken.getOpenid();
                            RequestParams params1 = new RequestParams(url1);
                            x.http().post(params1, new Callback.CommonCallback<String>() {//获取用户信息
                                @Override
                                public void onSuccess(String result) {
                                    try {
                                        Log.w("Login", "onSuccess: 获取用户信息---->" + result);
                                        WeChatInfo info = gson.fromJson(result, WeChatInfo.class);
                                        // A profile with a blank openid counts as a failed login,
                                        // since the openid becomes the server username.
                                        if (!StringUtils.isBlank(info.getOpenid())) {
                                            //调用后台、登录接口
                                            Wechatlogin(info);
                                        } else {
                                            ToastUtils.showShort("登录失败");
                                        }

                                    } catch (Exception e) {
                                        ToastUtils.showShort("连接异常");
                                    }
                                }

                                @Override
                                public void onError(Throwable ex, boolean isOnCallback) {
                                    ToastUtils.showShort("网络错误");
                                }

                                @Override
                                public void onCancelled(Callback.CancelledException cex) {
                                }

                                @Override
                                public void onFinished() {
                                }
                            });
                        } else {
                            // Shows WeChat's own error message for a nonzero errcode.
                            ToastUtils.showShort(weChatToken.getErrmsg());
                        }
                    } catch (Exception e) {
                        ToastUtils.showShort("连接异常");
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    ToastUtils.showShort("网络错误");
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                }

                @Override
                public void onFinished() {
                }
            });
        } else if (ObjectUtils.equals(message, "test_login")) {
            // A "test_login" event closes the screen without any server call.
            finish();
        }
    }

    /**
     * Posts the third-party profile to the server's wechatlogin endpoint and, on success, stores
     * the user locally, notifies other screens and closes; both the WeChat and the QQ path end
     * here.
     */
    private void Wechatlogin(WeChatInfo info) {
        final String strUrl = NetHelper.server() + "/user/wechatlogin";
        RequestParams params = new RequestParams(strUrl);
        // Field mapping: openid is the username, unionid the password, sex goes in remark and the
        // device id in remark1.
        params.addBodyParameter("username", info.getOpenid());
        params.addBodyParameter("handImg", info.getHeadimgurl());
        params.addBodyParameter("name", info.getNickname());
        params.addBodyParameter("remark", info.getSex());
        params.addBodyParameter("password", info.getUnionid());
        params.addBodyParameter("remark1", CommonUtils.getDevice_id());
        NetHelper.getInstance().requestByXutilString(params, result -> {
            // Any failure reported by the server only shows a toast and the screen stays open for
            // a retry.
            if (result.isSuccess()) {
                Gson gson = new Gson();
                UserInfoBean userInfoBean = gson.fromJson(result.getData(), UserInfoBean.class);
                LogUtils.d("Wechatlogin: "+userInfoBean);
                if (ObjectUtils.isNotEmpty(userInfoBean)) {
                    // isLogin holds the whole user as JSON; user_id keeps the id as an int, and a
                    // third entry is keyed by the username itself with the remark as its value.
                    SPUtils.getInstance().put("isLogin", gson.toJson(userInfoBean));
                    SPUtils.getInstance().put("user_id", userInfoBean.getId().intValue());
                    SPUtils.getInstance().put(userInfoBean.getUsername(), userInfoBean.getRemark());
                    MessageEvent messageEvent = new MessageEvent();
                    // For example, a screen started with reqCode 136 receives "query_type_vip",
                    // and every other code, 0 included, receives "query_vip".
                    if(reqCode != 136){
                        messageEvent.setMessage("query_vip");
                    }else {
                        messageEvent.setMessage("query_type_vip");
                    }
                    EventBus.getDefault().post(messageEvent);
                    ToastUtils.showShort("登录成功");
                }
                // Result 153 is set and the screen closes on any server success, even when the
                // parsed user is empty and nothing was saved.
                setResult(153);
                if(getIntent().getIntExtra(TO_PAY_VALUE,NO_PAY) == TO_PAY){
                    PayTools.getInstance().isThrough(LoginActivity.this, () -> {

                    });
                }
                finish();
            } else {
                ToastUtils.showShort("登录失败");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The QQ SDK's result comes back through this callback and must be handed to Tencent with
        // the same listener, or BaseUiListener is never called.
        Tencent.onActivityResultData(requestCode, resultCode, data, mBaseUiListener);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Handles the QQ login reply: it stores the openid and token on the Tencent object, fetches
     * the QQ profile with them, and passes that profile to Wechatlogin. Failures show or log a
     * message and stop there.
     */
    private class BaseUiListener implements IUiListener {
        @Override
        public void onComplete(Object object) {
            ToastUtils.showShort("授权成功");
            JSONObject jsonObj = (JSONObject) object;
            try {
                // A missing key throws a JSONException, caught below as "授权失败".
                final String openID = jsonObj.getString("openid");
                final String accessToken = jsonObj.getString("access_token");
                final String expires = jsonObj.getString("expires_in");
                // The token must be set on the Tencent object before getQQToken, because UserInfo
                // reads the QQ profile with that token.
                mQQTencent.setOpenId(openID);
                mQQTencent.setAccessToken(accessToken, expires);
                QQToken qqToken = mQQTencent.getQQToken();
                //获取用户信息
                mUserInfo = new UserInfo(getApplicationContext(), qqToken);
                mUserInfo.getUserInfo(new IUiListener() {
                    @Override
                    public void onComplete(Object object) {
                        JSONObject userInfoJson = (JSONObject) object;
                        try {
                            // QQ has no unionid here, so the openid fills both openid and unionid
                            // and becomes both the server username and the password.
                            WeChatInfo weChatInfo = new WeChatInfo();
                            final String nickname = userInfoJson.getString("nickname");
                            final String sex = userInfoJson.getString("gender");
                            final String handImg = userInfoJson.getString("figureurl_qq_2");
                            weChatInfo.setNickname(nickname);
                            weChatInfo.setHeadimgurl(handImg);
                            weChatInfo.setSex(sex);
                            weChatInfo.setOpenid(openID);
                            weChatInfo.setUnionid(openID);
                            Wechatlogin(weChatInfo);
                        } catch (Exception e) {
                            LogUtils.d("授权失败");
                        }
                    }

                    @Override
                    public void onError(UiError uiError) {
                        // Profile errors and cancellations are only logged; the user sees no
                        // message.
                        LogUtils.d("用户消息获取失败");
                    }

                    @Override
                    public void onCancel() {
                        LogUtils.d("用户消息获取取消");
                    }

                    @Override
                    public void onWarning(int i) {
                    }
                });
            } catch (Exception e) {
                ToastUtils.showShort("授权失败");
            }
        }

        @Override
        public void onError(UiError uiError) {
            ToastUtils.showShort("授权失败");
        }

        @Override
        public void onCancel() {
            // Cancelling the QQ screen only shows a toast; the login buttons stay usable.
            ToastUtils.showShort("取消授权");
        }

        @Override
        public void onWarning(int i) {
        }
    }
}
