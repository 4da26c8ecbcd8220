/*
 * Sends form POSTs through xUtils and turns each JSON reply into a Result for the caller. The
 * server addresses come from system properties that are looked up on every call. So changing one
 * redirects the next request. PayTools and the screens share the single instance, which holds no
 * state.
 */
package com.vallanex.dsr.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vallanex.dsr.event.Result;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class NetHelper {
    private static final NetHelper INSTANCE = new NetHelper();

    public interface ResultCallback {
        void onResult(Result result);
    }

    public static NetHelper getInstance() {
        return INSTANCE;
    }

    /** System properties dsr.server and dsr.wechat.api point these addresses elsewhere. */
    public static String server() {
        return System.getProperty("dsr.server", "http://203.0.113.10:8080/dsrserver");
    }

    /**
     * Like server(), this is read on every call, so a property changed mid-run applies to the next
     * request.
     */
    public static String weChatApi() {
        return System.getProperty("dsr.wechat.api", "https://api.weixin.qq.com");
    }

    public RequestParams getXParams(String url) {
        return new RequestParams(url);
    }

    /**
     * Only forwards to requestByXutilString; both names share one POST path.
     */
    public void requestByXutils(RequestParams params, ResultCallback callback) {
        requestByXutilString(params, callback);
    }

    /** Posts, and hands the server's {code, msg, data} on as a Result; a failed request gives code -1. */
    public void requestByXutilString(RequestParams params, ResultCallback callback) {
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String text) {
                // The reply must be a JSON object with an int code and a data member. Data "abc",
                // a JSON string, gives abc, while {"a":1} gives the text {"a":1}.
                JsonObject json = JsonParser.parseString(text).getAsJsonObject();
                JsonElement data = json.get("data");
                callback.onResult(new Result(json.get("code").getAsInt(),
                        data.isJsonPrimitive() ? data.getAsString() : data.toString()));
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // -1 fails isSuccess, so callers treat a failed request like any error reply.
                callback.onResult(new Result(-1, null));
            }

            // A cancelled request calls no callback, so its caller never gets a Result.
            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
