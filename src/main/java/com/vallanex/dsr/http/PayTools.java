/*
 * Gates paid features on sign-in and VIP state, and starts Alipay or WeChat payments for a chosen
 * plan. Every call is a NetHelper POST carrying the stored user_id and the plan. isThrough sends
 * signed-out users to LoginActivity, marked to go on to payment, and signed-in users without VIP
 * to PayActivity. Alipay results reach the caller's Handler as SDK_PAY_FLAG messages, and WeChat
 * order replies arrive as SDK_WECHAT_FLAG messages before the WeChat app is asked to pay.
 */
package com.vallanex.dsr.http;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.alipay.sdk.app.PayTask;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.vallanex.dsr.activity.LoginActivity;
import com.vallanex.dsr.activity.PayActivity;
import com.vallanex.dsr.event.Result;
import com.vallanex.dsr.utils.NetHelper;

import org.xutils.http.RequestParams;

public class PayTools {
    private static final PayTools INSTANCE = new PayTools();

    public interface VipCallback {
        void onResult(boolean isVip, Result result);
    }

    public static PayTools getInstance() {
        return INSTANCE;
    }

    public void isThrough(Activity activity, Runnable through) {
        // An empty stored isLogin means no one is signed in. Otherwise the VIP check needs a
        // server round trip, so through runs later, after isThrough has returned.
        if (SPUtils.getInstance().getString("isLogin").isEmpty()) {
            activity.startActivity(new Intent(activity, LoginActivity.class)
                    .putExtra(LoginActivity.TO_PAY_VALUE, LoginActivity.TO_PAY));
        } else {
            isVIP(activity, (isVip, result) -> {
                if (isVip) {
                    through.run();
                } else {
                    activity.startActivity(new Intent(activity, PayActivity.class));
                }
            });
        }
    }

    public void isVIP(Activity activity, VipCallback callback) {
        // Any reply other than 200 counts as not VIP, including the -1 of a failed request.
        NetHelper.getInstance().requestByXutilString(params("/vip/query", null),
                result -> callback.onResult(result.isSuccess(), result));
    }

    public void reqZfbOrderInfo(Activity activity, String vipType, Handler handler) {
        NetHelper.getInstance().requestByXutilString(params("/order/alipay", vipType), result -> {
            // On failure no message reaches the handler, so the caller hears nothing back.
            if (result.isSuccess()) {
                // payV2 blocks until the payment ends, so it runs on a new thread; its result map
                // travels to the handler as the message's obj.
                new Thread(() -> handler.obtainMessage(PayActivity.SDK_PAY_FLAG,
                        new PayTask(activity).payV2(result.getData(), true)).sendToTarget()).start();
            }
        });
    }

    public void reqWeChatOrderInfo(Activity activity, String vipType, Handler handler) {
        NetHelper.getInstance().requestByXutilString(params("/order/wechat", vipType), result -> {
            // Sent before the success check so the caller also sees failures; on success the data
            // JSON becomes a PayReq for WeChat, whose answer comes back later through
            // WXPayEntryActivity.
            handler.obtainMessage(PayActivity.SDK_WECHAT_FLAG, result).sendToTarget();
            if (result.isSuccess()) {
                WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID")
                        .sendReq(new Gson().fromJson(result.getData(), PayReq.class));
            }
        });
    }

    private RequestParams params(String path, String vipType) {
        RequestParams params = new RequestParams(NetHelper.server() + path);
        // Every request carries the stored user_id, sent as text.
        params.addBodyParameter("user_id", String.valueOf(SPUtils.getInstance().getInt("user_id")));
        params.addBodyParameter("vipType", vipType);
        return params;
    }
}
