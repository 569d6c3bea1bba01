package com.garnedor.wechat.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.util.StreamUtils;

/**
 * 替身（stand-in）：微信公众平台API服务器，真实服务器在此无法访问。
 * 绑定127.0.0.1上给定的端口，按stubs/wechat-stub-data.json中的公众号、用户和一次性授权code，
 * 签发token，保存模板，接收并打印模板消息。启动：main，参数为端口（默认8090）。
 */
public class WechatApiStub {
    // 数据文件：appid到secret，openid到用户资料，一次性授权code到openid
    private final JSONObject apps, users, codes;
    // 签发的公众号access_token
    public final Set<String> tokens = ConcurrentHashMap.newKeySet();
    // 网页授权access_token到openid
    private final Map<String, String> userTokens = new ConcurrentHashMap<>();
    // 模板id到短编号
    private final Map<String, String> templates = new ConcurrentHashMap<>();
    // 收到的模板消息
    public final List<JSONObject> messages = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public WechatApiStub(int port, String dataFile) throws IOException {
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        apps = data.getJSONObject("apps");
        users = data.getJSONObject("users");
        codes = data.getJSONObject("codes");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        WechatApiStub stub = new WechatApiStub(args.length > 0 ? Integer.parseInt(args[0]) : 8090, "stubs/wechat-stub-data.json");
        System.out.println("WeChat API stand-in on http://127.0.0.1:" + stub.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    // 按微信的方式，总以200返回json
    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        JSONObject body = JSON.parseObject(StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8));
        byte[] answer = answer(exchange.getRequestURI().getPath(), query, body).toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private JSONObject answer(String path, Map<String, String> query, JSONObject body) {
        if (path.contains("/template/") && !tokens.contains(query.get("access_token"))) {
            return error(40001, "invalid credential, access_token is invalid");
        }
        JSONObject error = path.equals("/cgi-bin/token") ? checkApp(query, "client_credential")
                : path.equals("/sns/oauth2/access_token") ? checkApp(query, "authorization_code") : null;
        if (error != null) {
            return error;
        }
        String newId = UUID.randomUUID().toString();
        switch (path) {
            case "/cgi-bin/token":
                // Tokens issued here never lapse, unlike WeChat, where each access_token expires
                // after its expires_in seconds.
                tokens.add(newId);
                return new JSONObject().fluentPut("access_token", newId).fluentPut("expires_in", 7200);
            case "/cgi-bin/template/api_add_template":
                templates.put(newId, body.getString("template_id_short"));
                return error(0, "ok").fluentPut("template_id", newId);
            case "/cgi-bin/template/del_private_template":
                return templates.remove(body.getString("template_id")) != null ? error(0, "ok") : error(40037, "invalid template_id");
            case "/cgi-bin/message/template/send":
                if (!users.containsKey(body.getString("touser"))) {
                    return error(40003, "invalid openid");
                }
                if (!templates.containsKey(body.getString("template_id"))) {
                    return error(40037, "invalid template_id");
                }
                messages.add(body);
                System.out.println("template message: " + body);
                return error(0, "ok").fluentPut("msgid", messages.size());
            case "/sns/oauth2/access_token": {
                // A code here becomes invalid only by being used, with no time limit; WeChat also
                // allows one use but lets an unused code expire after a few minutes.
                String openid = (String) codes.remove(query.get("code"));
                if (openid == null) {
                    return error(40029, "invalid code");
                }
                userTokens.put(newId, openid);
                return new JSONObject().fluentPut("access_token", newId).fluentPut("expires_in", 7200)
                        .fluentPut("refresh_token", UUID.randomUUID().toString()).fluentPut("openid", openid).fluentPut("scope", "snsapi_userinfo");
            }
            // The lang query parameter is ignored and the stored profile is returned as it is,
            // whereas WeChat's userinfo uses lang (zh_CN, zh_TW, en) to choose the language of
            // country, province and city.
            case "/sns/userinfo": {
                String openid = userTokens.get(query.get("access_token"));
                if (openid == null || !openid.equals(query.get("openid"))) {
                    return error(40001, "invalid credential, access_token is invalid");
                }
                return users.getJSONObject(openid).fluentPut("openid", openid);
            }
            default:
                return error(40066, "invalid url");
        }
    }

    // 核对授权类型与公众号，通过时为null
    private JSONObject checkApp(Map<String, String> query, String grantType) {
        if (!grantType.equals(query.get("grant_type"))) {
            return error(40002, "invalid grant_type");
        }
        if (!apps.containsKey(query.get("appid"))) {
            return error(40013, "invalid appid");
        }
        return apps.getString(query.get("appid")).equals(query.get("secret")) ? null : error(40001, "invalid credential, secret is invalid");
    }

    private static JSONObject error(int errcode, String errmsg) {
        return new JSONObject().fluentPut("errcode", errcode).fluentPut("errmsg", errmsg);
    }
}
