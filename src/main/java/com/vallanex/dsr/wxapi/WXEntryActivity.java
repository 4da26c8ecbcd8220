/*
 * Receives WeChat's callback intents, passes them to the SDK and closes at once without showing
 * anything. A successful sign-in answer becomes a wxentry MessageEvent carrying the auth code in a
 * WeiXin, which the login screen picks up through EventBus.
 */
package com.vallanex.dsr.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.vallanex.dsr.model.MessageEvent;
import com.vallanex.dsr.model.WeiXin;

import org.greenrobot.eventbus.EventBus;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false).handleIntent(getIntent(), this);
        // Finishes right after handleIntent, which has already handed the answer to onResp, so the
        // event is posted before the screen closes.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Other answer types and any error code, a user cancel included, post nothing.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            WeiXin weiXin = new WeiXin();
            weiXin.setCode(((SendAuth.Resp) resp).code);
            MessageEvent event = new MessageEvent();
            event.setMessage("wxentry");
            event.setObj(weiXin);
            EventBus.getDefault().post(event);
        }
    }
}
