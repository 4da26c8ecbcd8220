/*
 * Shows the VIP plans from the server in a three-column grid, lets the user pick a plan and a
 * payment channel, and starts an order through PayTools with mHandler as the return path. A reply
 * comes either as a Handler message (order creation result, or a status map where "9000" means
 * paid) or as a "200"/"400" MessageEvent. Every confirmed payment goes through paySuccess, which
 * refreshes the stored VIP info, shows a dialog and closes with result 265. The selected plan is
 * kept in selectVipType, which getTypeData and item taps both update.
 */
package com.vallanex.dsr.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.vallanex.dsr.R;
import com.vallanex.dsr.adapter.VipTypeAdapter;
import com.vallanex.dsr.event.Result;
import com.vallanex.dsr.http.PayTools;
import com.vallanex.dsr.model.MessageEvent;
import com.vallanex.dsr.model.PayResult;
import com.vallanex.dsr.model.VipType;
import com.vallanex.dsr.utils.NetHelper;
import com.vallanex.dsr.utils.PopUtils;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.reflect.Type;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.http.RequestParams;

public class PayActivity extends AppCompatActivity {
    Activity activity;

    /**
     * Handler message codes: SDK_PAY_FLAG carries a map of payment status strings, SDK_WECHAT_FLAG
     * a Result from order creation.
     */
    public static final int SDK_PAY_FLAG = 1;
    public static final int SDK_WECHAT_FLAG = 0;
    TextView mVipHintTv;
    RecyclerView rvPayList;
    Button button_pay;
    ImageView mWxIv, mZfbIv;
    String payId = "";
    VipTypeAdapter adapter = null;
    List<VipType> mdata = new ArrayList<>();
    String price;
    String comboId;
    RelativeLayout mWxRe, mZfbRe;
    String selectVipType;
    GridLayoutManager layoutManager = null;
    public static final String PAY_ID = "PAY_ID";
    /**
     * Style used for the payment-complete dialog.
     */
    public static int mCurrentDialogStyle = com.qmuiteam.qmui.R.style.QMUI_Dialog;
    /**
     * Passed to both PayTools order requests; it runs on the main thread, so its toasts and dialog
     * are shown on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_WECHAT_FLAG: {
                    Result result = (Result) msg.obj;
                    // Only a failed order creation (code not 200) shows something here; the WeChat
                    // payment result itself arrives later as a MessageEvent.
                    if (result.getCode() != 200) {
                        ToastUtils.showShort("创建订单失败");
                    }
                }
                break;
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        paySuccess();

                    }
                }
                break;
                default:
                    break;
            }
        }
    };
    /**
     * The dialog is built right after the isVIP call without waiting for its callback; vip_info
     * becomes the returned data for a VIP and an empty string otherwise. Closing the dialog posts
     * "query_vip", sets result 265 with a "count" extra and finishes.
     */
    private void paySuccess() {
        PayTools.getInstance().isVIP(PayActivity.this, (isVip, result) -> {
            if (isVip) {
                SPUtils.getInstance().put("vip_info", result.getData());
            }else {
                SPUtils.getInstance().put("vip_info", "");
            }
        });
        new QMUIDialog.MessageDialogBuilder(PayActivity.this)
                .setTitle("充值提示")
                .setMessage("支付完成")
                .addAction(0, "关闭", 0,
                        (dialog, index) -> {
                            dialog.dismiss();
                            MessageEvent messageEvent = new MessageEvent();
                            messageEvent.setMessage("query_vip");
                            EventBus.getDefault().post(messageEvent);
                            Intent intent = new Intent();
                            intent.putExtra("count", "count");
                            setResult(265, intent);
                            PayActivity.this.finish();
                        })
                .create(mCurrentDialogStyle).show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        activity = this;
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        api.registerApp("YOUR_WECHAT_APP_ID");
        // Read from the launching intent; null when the caller gave no PAY_ID.
        payId = getIntent().getStringExtra(PAY_ID);
        // The check keeps a second registration from failing if onCreate runs again on this
        // instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        mVipHintTv = findViewById(R.id.ac_vip_hint_vip_tv);
        rvPayList = findViewById(R.id.rv_pay_type_list);
        button_pay = findViewById(R.id.button_pay);
        mWxRe = findViewById(R.id.ac_vip_wx_re);
        mZfbRe = findViewById(R.id.ac_vip_zfb_re);
        mZfbIv = findViewById(R.id.ac_vip_zfb_iv);
        mWxIv = findViewById(R.id.ac_vip_wx_iv);
        BarUtils.transparentStatusBar(this);
        adapter = new VipTypeAdapter(mdata, this);
        layoutManager = new GridLayoutManager(this, 3);
        rvPayList.setLayoutManager(layoutManager);
        rvPayList.setAdapter(adapter);
        adapter.setOnItemClickListener((view, position) -> {
            // Resets the background of every touchable view in the grid before marking the tapped
            // one, so only one plan looks selected.
            for (View view1 : rvPayList.getTouchables()) {
                view1.setBackground(getResources().getDrawable(R.drawable.bg_vip_false));
            }
            view.setBackground(getResources().getDrawable(R.drawable.bg_vip_true));
            VipType item = mdata.get(position);
            NumberFormat numberFormat = NumberFormat.getInstance();
            price = item.getMoney();
            comboId = String.valueOf(item.getId());
            // NumberFormat drops trailing zeros: money "30.00" gives "立即支付30元" and "19.9" gives
            // "立即支付19.9元"; money that is not a number makes Float.valueOf throw.
            button_pay.setText("立即支付" + numberFormat.format(Float.valueOf(item.getMoney())) + "元");
            selectVipType = item.getName();
            mVipHintTv.setText(item.getInfo());
        });
        button_pay.setOnClickListener(v -> {
            // The channel is read from the row tags set by the two click handlers below: "y" on
            // the mZfbRe row uses reqZfbOrderInfo, anything else the WeChat order.
            if (mZfbRe.getTag().equals("y")) {
                PayTools.getInstance().reqZfbOrderInfo(PayActivity.this, selectVipType, mHandler);
            } else {
                PayTools.getInstance().reqWeChatOrderInfo(PayActivity.this, selectVipType, mHandler);
            }
        });
        mWxRe.setOnClickListener(view -> {
            // Each row handler sets both tags and both check icons, so exactly one channel is
            // marked after either tap.
            mWxRe.setTag("y");
            mZfbRe.setTag("n");
            mWxIv.setImageResource(R.drawable.cm_blue_check_checked);
            mZfbIv.setImageResource(R.drawable.cm_blue_check_uncheck);
        });
        mZfbRe.setOnClickListener(view -> {
            mWxRe.setTag("n");
            mZfbRe.setTag("y");
            mZfbIv.setImageResource(R.drawable.cm_blue_check_checked);
            mWxIv.setImageResource(R.drawable.cm_blue_check_uncheck);
        });
        // Waits 300 ms so the grid has laid out its first cell; if that cell is still missing
        // nothing is highlighted and the button text stays unchanged.
        rvPayList.postDelayed(() -> {
            View view = layoutManager.findViewByPosition(0);
            if (ObjectUtils.isNotEmpty(view)){
                view.setBackground(getResources().getDrawable(R.drawable.bg_vip_true));
                VipType item = mdata.get(0);
                if (ObjectUtils.isNotEmpty(item)) {
                    price = item.getMoney();
                    comboId = String.valueOf(item.getId());
                    NumberFormat numberFormat = NumberFormat.getInstance();
                    button_pay.setText("立即支付" + numberFormat.format(Float.valueOf(item.getMoney())) + "元");
                }
            }
        },300);
        getTypeData();
    }

    /**
     * Loads the plans only when the network is up; on code 200 the data string is parsed as a JSON
     * array of VipType, the first plan becomes the default selection and hint, and the adapter is
     * reloaded.
     */
    public void getTypeData() {
        if (NetworkUtils.isConnected()) {
            RequestParams requestParams = NetHelper.getInstance().getXParams(NetHelper.server() + "/viptype/query");
            NetHelper.getInstance().requestByXutils(requestParams, result -> {
                if (result.getCode() == 200) {
                    String data = result.getData();
                    JsonParser jsonParser = new JsonParser();
                    JsonArray dataArray = jsonParser.parse(data).getAsJsonArray();
                    Type type = new TypeToken<List<VipType>>(){}.getType();
                    List<VipType> vipTypes = new Gson().fromJson(dataArray, type);
                    // An empty array makes get(0) throw, so the server is expected to return at
                    // least one plan.
                    selectVipType = vipTypes.get(0).getName();
                    mVipHintTv.setText(vipTypes.get(0).getInfo());
                    adapter.reload(vipTypes);
                } else {
                    ToastUtils.showShort("暂无数据");
                }
            });
        } else {
            ToastUtils.showShort("网络异常，请您检查网络");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        String message = event.getMessage();
        // "200" from the event bus is handled like a "9000" handler message and shows the same
        // completion dialog.
        if (ObjectUtils.equals("200", message)) {//充值成功
            paySuccess();
        }

        if (ObjectUtils.equals("400", message)) {//充值失败
            ToastUtils.showShort("支付失败");
        }
    }

    @Override
    public void onBackPressed() {
        // One button finishes with result 265 and the "count" extra, the same as after a payment,
        // and the other does nothing, so the screen stays open.
        PopUtils.getCommonDialog(activity, "#999999", true, false,
                "现在开通即可享受优惠，并可使用VIP优质引擎，您确定要退出吗", "放弃", "继续", () -> {
                    Intent intent = new Intent();
                    intent.putExtra("count", "count");
                    setResult(265, intent);
                    PayActivity.this.finish();
                }, () -> {

                }).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded to match the guarded registration in onCreate.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
