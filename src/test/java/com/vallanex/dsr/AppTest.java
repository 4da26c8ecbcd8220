/*
 * Robolectric tests that drive the sign-in, statement and payment screens against a local
 * DsrServer, with WeChat and QQ answers faked in-process. Before each test the server starts, two
 * system properties point NetHelper at it, shared preferences are wiped, and the test registers on
 * EventBus so each MessageEvent message is recorded in order. Server replies arrive
 * asynchronously, so checks wait through waitFor, which keeps running the main looper. After each
 * test every opened activity is destroyed and the server stopped.
 */
package com.vallanex.dsr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alipay.sdk.app.PayTask;
import com.blankj.utilcode.util.SPUtils;
import com.tencent.connect.common.Constants;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.vallanex.dsr.activity.LoginActivity;
import com.vallanex.dsr.activity.PayActivity;
import com.vallanex.dsr.http.PayTools;
import com.vallanex.dsr.model.MessageEvent;
import com.vallanex.dsr.model.WeiXin;
import com.vallanex.dsr.wxapi.WXEntryActivity;
import com.vallanex.dsr.wxapi.WXPayEntryActivity;

import dsrserver.DsrServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * A new server for each test; port 0 lets it choose a free port, read back with port().
     */
    private DsrServer server;
    /**
     * Messages of all MessageEvents posted during a test, in order; tests compare the whole list,
     * so one extra post fails them.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Every controller that open creates, kept so stopServer can destroy those activities.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Set by plans and read by text.
     */
    private PayActivity pay;

    @Before
    public void startServer() throws Exception {
        server = new DsrServer(0);
        // Set before any screen opens; NetHelper reads these on each request, so tests can also
        // change them partway through.
        System.setProperty("dsr.server", "http://127.0.0.1:" + server.port() + "/dsrserver");
        System.setProperty("dsr.wechat.api", "http://127.0.0.1:" + server.port());
        // Clears isLogin, user_id and the rest, so one test's sign-in does not carry into the
        // next.
        SPUtils.getInstance().clear();
        EventBus.getDefault().register(this);
    }

    @After
    public void stopServer() {
        // EventBus's default instance outlives this test object, so without this the old instance
        // would keep recording events.
        EventBus.getDefault().unregister(this);
        opened.forEach(ActivityController::destroy);
        server.stop();
    }

    @Subscribe
    public void onEvent(MessageEvent event) {
        events.add(event.getMessage());
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup runs create, start and resume, so the returned screen has already run its start-up
        // code.
        opened.add(Robolectric.buildActivity(screen, intent).setup());
        return screen.cast(opened.get(opened.size() - 1).get());
    }

    private LoginActivity agreed(Intent intent) {
        LoginActivity login = open(LoginActivity.class, intent);
        ((CheckBox) login.findViewById(R.id.cb_privacy)).setChecked(true);
        return login;
    }

    private RecyclerView plans() throws Exception {
        pay = open(PayActivity.class, null);
        RecyclerView list = pay.findViewById(R.id.rv_pay_type_list);
        // Three rows means the plan list came back from the server and was bound.
        waitFor(() -> list.getChildCount() == 3);
        return list;
    }

    private String text(int id) {
        return ((TextView) pay.findViewById(id)).getText().toString();
    }

    private void post(String message, Object obj) {
        MessageEvent event = new MessageEvent();
        event.setMessage(message);
        event.setObj(obj);
        // Posted as a real sender would, so this test's onEvent records it too.
        EventBus.getDefault().post(event);
    }

    private void weChatAnswers(Class<? extends Activity> entry, BaseResp resp) {
        // Builds the intent WeChat itself would send: send packs resp into an intent aimed at
        // entry, which Robolectric records instead of starting.
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "com.vallanex.dsr";
        args.targetClassName = entry.getName();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The wx_token_key extra is added to the recorded intent before the entry screen opens and
        // its onCreate passes the intent to handleIntent.
        open(entry, intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token"));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of idling plus a 10 ms sleep, about ten seconds in all. Idling runs
        // what the main looper has queued, such as reply callbacks, and the loop stops early once
        // done holds.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked once more, so a condition still false after the last round fails the test.
        assertTrue(done.getAsBoolean());
    }

    private static String toast() {
        // null when no toast has been shown; otherwise the message text of the latest one.
        return ShadowToast.shownToastCount() == 0 ? null : ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(android.R.id.message)).getText().toString();
    }

    private static View dialogView(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        // A dismissed dialog is skipped, so null also means the dialog has closed;
        // findViewsWithText matches text a view contains, ignoring case.
        if (dialog != null && dialog.isShowing()) {
            dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        }
        return found.isEmpty() ? null : found.get(0);
    }

    private static int shown(View view) {
        // The resource id the drawable was made from: the image for an ImageView, the background
        // for any other view.
        return shadowOf(view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground())
                .getCreatedFromResId();
    }

    /**
     * Each link span in the consent text must open a screen whose text starts with the link's
     * title and a blank line, and goes on past it.
     */
    @Test
    public void agreementLinksOpenTheirScreens() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        TextView declare = login.findViewById(R.id.tv_declare);
        Spanned text = (Spanned) declare.getText();
        assertEquals("请勾选阅读并同意《用户服务协议》和《隐私政策》", text.toString());
        for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
            link.onClick(declare);
            Intent next = shadowOf(login).getNextStartedActivity();
            Activity screen = open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            TextView shown = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            // Drops the link's first and last characters, the book-title marks, so 《隐私政策》 gives
            // 隐私政策.
            String title = text.subSequence(text.getSpanStart(link) + 1, text.getSpanEnd(link) - 1) + "\n\n";
            assertTrue(shown.getText().toString().startsWith(title) && shown.length() > title.length());
        }
    }

    /**
     * While the privacy box is unticked, each sign-in button shows only the agree-first toast.
     */
    @Test
    public void signInWaitsForThePrivacyAgreement() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        for (int button : new int[]{R.id.line_weichat, R.id.line_qq}) {
            // Reset so the first button's toast cannot satisfy the second wait.
            ShadowToast.reset();
            login.findViewById(button).performClick();
            waitFor(() -> "请您先同意隐私协议".equals(toast()));
        }
    }

    /**
     * WeChat sign-in: the faked auth answer with code code1 reaches the login screen through
     * WXEntryActivity's event, and the login finishes with the user stored.
     */
    @Test
    public void weChatSignInStoresTheUserAndFinishes() throws Exception {
        LoginActivity login = agreed(null);
        login.findViewById(R.id.line_weichat).performClick();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "code1";
        weChatAnswers(WXEntryActivity.class, resp);
        waitFor(login::isFinishing);
        assertEquals(1, SPUtils.getInstance().getInt("user_id"));
        assertTrue(SPUtils.getInstance().getString("isLogin").contains("code1_openid"));
        assertEquals(153, shadowOf(login).getResultCode());
        // wxentry comes from WXEntryActivity, then the login screen posts query_vip.
        assertEquals(List.of("wxentry", "query_vip"), events);
    }

    /**
     * A server error message is toasted as given, and an unreachable WeChat API gives the network
     * error toast.
     */
    @Test
    public void weChatSignInErrorsAreShown() throws Exception {
        open(LoginActivity.class, null);
        WeiXin weiXin = new WeiXin();
        weiXin.setCode("");
        post("wxentry", weiXin);
        waitFor(() -> "invalid code".equals(toast()));
        // Nothing listens on port 1, so the next request to this address fails.
        System.setProperty("dsr.wechat.api", "http://127.0.0.1:1");
        post("wxentry", weiXin);
        waitFor(() -> "网络错误".equals(toast()));
    }

    /**
     * QQ sign-in with TO_PAY_VALUE set: a completed login stores the user, posts query_type_vip,
     * and opens PayActivity as it finishes.
     */
    @Test
    public void qqSignInStoresTheUserAndGoesOnToPay() throws Exception {
        LoginActivity login = agreed(new Intent().putExtra("reqCode", 136).putExtra(LoginActivity.TO_PAY_VALUE, 1));
        login.findViewById(R.id.line_qq).performClick();
        Intent answer = new Intent().putExtra(Constants.KEY_RESPONSE,
                "{\"openid\":\"qq1\",\"access_token\":\"t1\",\"expires_in\":\"7776000\"}");
        // QQ's answer is fed in as the result of the login request, carrying openid qq1 and a
        // token.
        shadowOf(login).callOnActivityResult(Constants.REQUEST_LOGIN, Activity.RESULT_OK, answer);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertTrue(login.isFinishing());
        assertEquals(1, SPUtils.getInstance().getInt("user_id"));
        // The gender is stored with the openid as its key.
        assertEquals("男", SPUtils.getInstance().getString("qq1"));
        assertEquals(List.of("query_type_vip"), events);
        assertEquals(PayActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The check runs straight after post, so the screen reacts during the post call itself.
     */
    @Test
    public void testLoginEventClosesTheScreen() {
        LoginActivity login = open(LoginActivity.class, null);
        post("test_login", null);
        assertTrue(login.isFinishing());
    }

    /**
     * isThrough while signed out opens the login screen, marked to go on to payment; once signed
     * in as a VIP on the server, it runs the action.
     */
    @Test
    public void isThroughGoesOnByTheUsersState() throws Exception {
        LoginActivity from = open(LoginActivity.class, null);
        boolean[] through = {false};
        PayTools.getInstance().isThrough(from, () -> through[0] = true);
        // TO_PAY_VALUE of 1 on the started intent marks the go-on-to-payment case.
        assertEquals(1, shadowOf(from).getNextStartedActivity().getIntExtra(LoginActivity.TO_PAY_VALUE, 0));
        // Any non-empty isLogin counts as signed in; user_id 1 is the id sent with the VIP query.
        SPUtils.getInstance().put("isLogin", "{}");
        SPUtils.getInstance().put("user_id", 1);
        server.setVip(1, "年度会员");
        PayTools.getInstance().isThrough(from, () -> through[0] = true);
        waitFor(() -> through[0]);
    }

    /**
     * Plans load from the server, and the first is chosen by default.
     */
    @Test
    public void plansComeFromTheServer() throws Exception {
        RecyclerView list = plans();
        assertEquals("30天VIP", text(R.id.ac_vip_hint_vip_tv));
        // The pay button's price appears only after a delay, so the clock moves on 300 ms first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("立即支付30元", text(R.id.button_pay));
        assertEquals(R.drawable.bg_vip_true, shown(list.getChildAt(0)));
        // A row reads name, newline, money and 元, as VipTypeAdapter builds it.
        assertEquals("季度会员\n68元", ((TextView) list.getChildAt(1)).getText().toString());
    }

    /**
     * Plan load failures: an unreachable server toasts 暂无数据, and no active network toasts the
     * network warning.
     */
    @Test
    public void planErrorsAreShown() throws Exception {
        System.setProperty("dsr.server", "http://127.0.0.1:1/dsrserver");
        open(PayActivity.class, null);
        waitFor(() -> "暂无数据".equals(toast()));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        open(PayActivity.class, null);
        waitFor(() -> "网络异常，请您检查网络".equals(toast()));
    }

    /**
     * Tapping the second plan moves the price, the info and the highlighted background to it.
     */
    @Test
    public void choosingAPlanShowsItsPriceAndInfo() throws Exception {
        RecyclerView list = plans();
        list.getChildAt(1).performClick();
        assertEquals("立即支付68元", text(R.id.button_pay));
        assertEquals("90天VIP，省22元", text(R.id.ac_vip_hint_vip_tv));
        assertEquals(R.drawable.bg_vip_true, shown(list.getChildAt(1)));
        assertEquals(R.drawable.bg_vip_false, shown(list.getChildAt(0)));
    }

    /**
     * Tapping Alipay or WeChat tags the chosen row y and the other n, and switches the Alipay
     * check icon.
     */
    @Test
    public void payMethodTogglesTagsAndChecks() throws Exception {
        plans();
        for (boolean alipay : new boolean[]{true, false}) {
            pay.findViewById(alipay ? R.id.ac_vip_zfb_re : R.id.ac_vip_wx_re).performClick();
            assertEquals(alipay ? "y" : "n", pay.findViewById(R.id.ac_vip_zfb_re).getTag());
            assertEquals(alipay ? "n" : "y", pay.findViewById(R.id.ac_vip_wx_re).getTag());
            assertEquals(alipay ? R.drawable.cm_blue_check_checked : R.drawable.cm_blue_check_uncheck,
                    shown(pay.findViewById(R.id.ac_vip_zfb_iv)));
        }
    }

    /**
     * Alipay: an unpaid answer shows nothing, a paid answer shows the completion dialog, and
     * closing that dialog finishes with 265.
     */
    @Test
    public void alipayPaidShowsTheDialogAndClosingReturns265() throws Exception {
        plans();
        pay.findViewById(R.id.ac_vip_zfb_re).performClick();
        pay.findViewById(R.id.button_pay).performClick();
        int[] rounds = {0};
        // About 50 looper rounds give the unpaid payment time to come back before checking that no
        // dialog appeared.
        waitFor(() -> ++rounds[0] > 50);
        assertTrue(dialogView("支付完成") == null);
        // 9000 is Alipay's paid status; it is set back to 6001 afterwards because the static field
        // outlives this test.
        PayTask.resultStatus = "9000";
        pay.findViewById(R.id.button_pay).performClick();
        waitFor(() -> dialogView("支付完成") != null && dialogView("充值提示") != null);
        PayTask.resultStatus = "6001";
        dialogView("关闭").performClick();
        assertTrue(pay.isFinishing());
        assertEquals(265, shadowOf(pay).getResultCode());
        // Closing posts query_vip and leaves vip_info stored as an empty string.
        assertEquals(List.of("query_vip"), events);
        assertEquals("", SPUtils.getInstance().getString("vip_info", null));
    }

    /**
     * WeChat pay, the method used when none is tapped: a failed order toasts, a failed answer
     * toasts 支付失败, and a successful answer shows the completion dialog.
     */
    @Test
    public void weChatPayFailuresAndSuccess() throws Exception {
        plans();
        // The plans are already loaded, so only the order request goes to the unreachable address.
        System.setProperty("dsr.server", "http://127.0.0.1:1/dsrserver");
        pay.findViewById(R.id.button_pay).performClick();
        waitFor(() -> "创建订单失败".equals(toast()));
        PayResp resp = new PayResp();
        resp.errCode = -1;
        weChatAnswers(WXPayEntryActivity.class, resp);
        waitFor(() -> "支付失败".equals(toast()));
        resp.errCode = 0;
        weChatAnswers(WXPayEntryActivity.class, resp);
        waitFor(() -> dialogView("支付完成") != null);
    }

    /**
     * Back asks first: 继续 keeps the screen and closes the dialog, while 放弃 finishes with 265.
     */
    @Test
    public void leavingAsksFirst() throws Exception {
        plans();
        pay.onBackPressed();
        dialogView("继续").performClick();
        assertTrue(!pay.isFinishing() && dialogView("继续") == null);
        pay.onBackPressed();
        dialogView("放弃").performClick();
        assertTrue(pay.isFinishing());
        assertEquals(265, shadowOf(pay).getResultCode());
    }
}
