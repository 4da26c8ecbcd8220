/*
 * Reuses WXEntryActivity's intent handling but posts every answer: 200 for success, 400 otherwise,
 * with no obj.
 */
package com.vallanex.dsr.wxapi;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.vallanex.dsr.model.MessageEvent;

import org.greenrobot.eventbus.EventBus;

public class WXPayEntryActivity extends WXEntryActivity {
    @Override
    public void onResp(BaseResp resp) {
        MessageEvent event = new MessageEvent();
        event.setMessage(resp.errCode == BaseResp.ErrCode.ERR_OK ? "200" : "400");
        EventBus.getDefault().post(event);
    }
}
