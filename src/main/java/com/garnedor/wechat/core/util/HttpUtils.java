/*
 * Wraps HttpURLConnection for the WeChat calls. postJson turns a body into JSON text with fastjson
 * and posts it, getHttps sends a GET, and both go through request, which reads the whole response
 * as UTF-8 text. Any exception inside request is logged as a warning and becomes null.
 * postJsonNoResult drops even that null, so its callers never learn that a send failed.
 */
package com.garnedor.wechat.core.util;

import com.alibaba.fastjson.JSON;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StreamUtils;

/**
 * http请求工具类，失败时记录日志并返回null
 */
public class HttpUtils {
    /**
     * 日志打印
     */
    private static final Logger logger = LoggerFactory.getLogger(HttpUtils.class);

    /**
     * 以json提交
     * @return 返回的文本
     */
    public static String postJson(StringBuilder url, Object body) {
        return request(url, JSON.toJSONString(body));
    }

    /**
     * 以json提交，忽略返回
     */
    public static void postJsonNoResult(StringBuilder url, Object body) {
        postJson(url, body);
    }

    /**
     * get请求
     * @return 返回的文本
     */
    public static String getHttps(StringBuilder url) {
        return request(url, null);
    }

    /**
     * 发送请求，json为null时用get
     */
    private static String request(StringBuilder url, String json) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            // A non-null json makes this a POST: with doOutput set, HttpURLConnection switches its
            // default GET method to POST when the output stream is opened.
            if (json != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            // For an HTTP status of 400 or more getInputStream throws, so such answers also end as
            // null rather than as their body.
            try (InputStream in = connection.getInputStream()) {
                return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            logger.warn("httpError：" + e);
            return null;
        }
    }
}
