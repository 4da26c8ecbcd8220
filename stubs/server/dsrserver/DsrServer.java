// Replacement of the app's server, which can't be had here, and a plain stand-in of WeChat's sign-in endpoints.
// Start: java stubs/server/dsrserver/DsrServer.java PORT.
package dsrserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DsrServer {
    private final HttpServer http = HttpServer.create();
    private final String plans = Files.readString(Path.of("stubs/server/dsrserver/viptypes.json"));
    private final Map<String, Integer> userIds = new HashMap<>();
    private final Map<String, String> vips = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();

    public DsrServer(int port) throws IOException {
        http.bind(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        new DsrServer(Integer.parseInt(args[0]));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Nothing here pays: a user is VIP only when a test's own call says so. */
    public void setVip(int userId, String info) {
        vips.put(String.valueOf(userId), info);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery() + "&" + new String(exchange.getRequestBody().readAllBytes());
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            p.put(kv[0], URLDecoder.decode(kv[kv.length - 1], "UTF-8"));
        }
        String answer, code = p.get("code"), openid = tokens.get(p.get("access_token")), id = UUID.randomUUID().toString();
        switch (exchange.getRequestURI().getPath().replace("/dsrserver/", "/")) {
            case "/user/wechatlogin": // creates or updates the user
                String name = p.get("username");
                answer = ok("{\"id\":" + userIds.computeIfAbsent(name, n -> userIds.size() + 1) + ",\"username\":"
                        + quote(name) + ",\"remark\":" + quote(p.get("remark")) + "}");
                break;
            case "/viptype/query":
                answer = ok(plans);
                break;
            case "/vip/query":
                String vip = vips.get(p.get("user_id"));
                answer = vip == null ? "{\"code\":404,\"msg\":\"not vip\",\"data\":null}" : ok(quote(vip));
                break;
            case "/order/alipay":
                answer = ok(quote("out_trade_no=" + id + "&subject=" + p.get("vipType")));
                break;
            case "/order/wechat":
                answer = ok("{\"appId\":\"YOUR_WECHAT_APP_ID\",\"partnerId\":\"dsr\",\"prepayId\":\"" + id
                        + "\",\"packageValue\":\"Sign=WXPay\",\"nonceStr\":\"dsr\",\"timeStamp\":\"1\",\"sign\":\"dsr\"}");
                break;
            // Unlike WeChat, which takes only codes it issued and also needs appid, secret and
            // grant_type, this stub accepts any non-empty code and ignores other parameters; it
            // omits expires_in, refresh_token and scope, and builds the openid from the code.
            case "/sns/oauth2/access_token": // a code is good once
                boolean good = code != null && !code.isEmpty() && !tokens.containsValue(code + "_openid");
                if (good) {
                    tokens.put(id, code + "_openid");
                }
                answer = good ? "{\"access_token\":\"" + id + "\",\"openid\":" + quote(code + "_openid") + "}"
                        : "{\"errcode\":40029,\"errmsg\":\"invalid code\"}";
                break;
            // WeChat also requires an openid parameter and returns more profile fields; this stub
            // ignores openid, and its tokens never expire.
            case "/sns/userinfo":
                answer = openid == null ? "{\"errcode\":40014,\"errmsg\":\"invalid access_token\"}"
                        : "{\"openid\":" + quote(openid) + ",\"nickname\":\"微信用户\",\"sex\":1}";
                break;
            default:
                answer = "{\"code\":404,\"msg\":\"not found\",\"data\":null}";
        }
        byte[] body = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String ok(String data) {
        return "{\"code\":200,\"msg\":\"ok\",\"data\":" + data + "}";
    }

    private static String quote(String text) {
        return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
