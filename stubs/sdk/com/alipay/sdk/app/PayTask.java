// Stand-in for Alipay's PayTask (billing, not served here): payV2 answers unpaid (6001) unless a test sets resultStatus.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.Map;

public class PayTask {
    public static String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        return Map.of("resultStatus", resultStatus, "result", "");
    }
}
