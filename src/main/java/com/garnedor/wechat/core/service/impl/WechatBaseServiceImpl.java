/*
 * Fetches an official-account access_token with one GET request. The configured token URL (by
 * default the WeChat cgi-bin/token endpoint) gets grant_type=client_credential plus the account's
 * appid and secret. HttpUtils sends the request, fastjson parses the answer and WxUtil.rightRes
 * decides whether it succeeded. Only a successful answer yields a token; an errcode answer is
 * logged as a warning, and it, an exception or a failed request all end in null.
 */
package com.garnedor.wechat.core.service.impl;

import com.alibaba.fastjson.JSON;
import com.garnedor.wechat.core.model.WxPassenger;
import com.garnedor.wechat.core.service.WechatBaseService;
import com.garnedor.wechat.core.util.HttpUtils;
import com.garnedor.wechat.core.util.WxUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 微信基础服务实现
 */
@Service
public class WechatBaseServiceImpl implements WechatBaseService {
    /**
     * 微信日志打印
     */
    private static final Logger logger = LoggerFactory.getLogger(WechatBaseServiceImpl.class);

    /**
     * 获取公众号access_token的url
     */
    @Value("${wechat.accessTokenUrl:https://api.weixin.qq.com/cgi-bin/token}")
    private String accessTokenUrl;

    /**
     * 获取公众号access_token
     * @param wxPassenger  公众号基本信息
     */
    @Override
    public String getAccessToken(WxPassenger wxPassenger) {
        StringBuilder urlPath = new StringBuilder(this.accessTokenUrl);
        urlPath.append("?grant_type=client_credential");
        urlPath.append("&appid=").append(wxPassenger.getAppId());
        urlPath.append("&secret=").append(wxPassenger.getAppSecret());
        try {
            // When HttpUtils returns null after a failed request, parseObject gives a null map,
            // which rightRes rejects, so the warning below logs null.
            Map map = JSON.parseObject(HttpUtils.getHttps(urlPath));
            if (WxUtil.rightRes(map)) {
                return map.get("access_token").toString();
            }
            logger.warn("getAccessTokenError："+map);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
