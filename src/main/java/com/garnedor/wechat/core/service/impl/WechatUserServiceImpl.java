/*
 * Implements WeChat web authorization: it exchanges an authorization code for a user access token
 * with a GET to a configured URL, then uses that token and an openid to fetch the user's profile.
 * Both calls parse the JSON reply with fastjson, check it with WxUtil.rightRes, and copy the
 * fields into UserAccessToken or UserInfo, returning null on any failure. The overloads without
 * explicit credentials use the appId and appSecret read from the Spring environment at
 * construction.
 */
package com.garnedor.wechat.core.service.impl;

import com.alibaba.fastjson.JSON;
import com.garnedor.hussar.core.util.SpringContextHolder;
import com.garnedor.wechat.core.model.UserAccessToken;
import com.garnedor.wechat.core.model.UserInfo;
import com.garnedor.wechat.core.model.WxPassenger;
import com.garnedor.wechat.core.properties.HussarWechatUserProperties;
import com.garnedor.wechat.core.service.WechatUserService;
import com.garnedor.wechat.core.util.HttpUtils;
import com.garnedor.wechat.core.util.WxUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * 用户信息服务实现
 */
@Service
public class WechatUserServiceImpl implements WechatUserService {

    /**
     * 获取spring上下文
     */
    private ApplicationContext applicationContext = SpringContextHolder.getApplicationContext();

    /**
     * appId
     */
    private String appId = this.applicationContext.getEnvironment().getProperty("wechat.appId");
    /**
     * appSecret
     */
    private String appSecret = this.applicationContext.getEnvironment().getProperty("wechat.appSecret");

    /**
     * 微信日志打印
     */
    private static final Logger logger = LoggerFactory.getLogger(WechatMessageServiceImpl.class);

    /**
     * 获取网页授权access_token!=普通的access_token
     */
    private String getUserAccessTokenUrl;

    /**
     * 获取用户信息
     */
    private String getUserInfoUrl;

    /**
     * 授权类型
     */
    private String grantType;

    /**
     * 用户信息服务实现
     * @param hussarWechatUserProperties  用户配置
     */
    @Autowired
    public WechatUserServiceImpl(HussarWechatUserProperties hussarWechatUserProperties){
        // The base URLs must not already contain a query string, since the request builders append
        // '?' directly.
        this.getUserAccessTokenUrl = hussarWechatUserProperties.getUserAccessTokenUrl();
        this.getUserInfoUrl = hussarWechatUserProperties.getGetUserInfoUrl();
        this.grantType = hussarWechatUserProperties.getGrantType();
    }

    /**
     * 获取网页用户access_token
     * @param wxPassenger  公众号基本信息配置
     * @param code   授权code码
     */
    @Override
    public UserAccessToken getUserAccessToken(WxPassenger wxPassenger, String code) {
        // Query values are appended as given, without URL encoding. For example, appid wx1 and
        // code abc produce "<base>?appid=wx1&secret=...&code=abc&grant_type=<grantType>".
        StringBuilder urlPath = new StringBuilder(this.getUserAccessTokenUrl);
        urlPath.append('?');
        urlPath.append("appid=").append(wxPassenger.getAppId());
        urlPath.append("&secret=").append(wxPassenger.getAppSecret());
        urlPath.append("&code=").append(code);
        urlPath.append("&grant_type=").append(this.grantType);
        try {
            String receive = HttpUtils.getHttps(urlPath);
            Map map= JSON.parseObject(receive);
            // All five fields must be present; a missing key makes toString throw, and the catch
            // returns null instead of a partly filled token.
            if (WxUtil.rightRes(map)) {
                UserAccessToken userAccessToken = new UserAccessToken();
                userAccessToken.setAccessToken(map.get("access_token").toString());
                userAccessToken.setExpiresIn(map.get("expires_in").toString());
                userAccessToken.setOpenid(map.get("openid").toString());
                userAccessToken.setRefreshToken(map.get("refresh_token").toString());
                userAccessToken.setScope(map.get("scope").toString());
                return userAccessToken;
            } else {
                logger.warn("getUserAccessTokenError："+map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null return covers both a rejected response (logged as a warning) and any exception
        // (stack trace printed).
        return null;
    }

    /**
     * 获取网页用户access_token
     * @param code  授权code码
     */
    @Override
    public UserAccessToken getUserAccessToken(String code) {
        // Uses the configured default credentials, which are null if those environment properties
        // are not set.
        WxPassenger wxPassenger = new WxPassenger();
        wxPassenger.setAppId(this.appId);
        wxPassenger.setAppSecret(this.appSecret);
        return getUserAccessToken(wxPassenger, code);
    }

    /**
     * 获取微信用户信息
     * @param accessToken   access_token
     * @param openid   openid
     * @param lang   语言
     */
    @Override
    public UserInfo getUserInfo(String accessToken, String openid, String lang) {
        // Only null falls back to "CN"; an empty string is passed through as an empty lang
        // parameter.
        if(lang==null){
            lang="CN";
        }
        StringBuilder urlPath = new StringBuilder(this.getUserInfoUrl);
        urlPath.append('?');
        urlPath.append("access_token=").append(accessToken);
        urlPath.append("&openid=").append(openid);
        urlPath.append("&lang=").append(lang);
        return getUserInfo(urlPath);
    }

    /**
     * 获取微信用户信息
     * @param accessToken   access_token
     * @param openid   openid
     */
    @Override
    public UserInfo getUserInfo(String accessToken, String openid) {
        // This overload always asks for "CN" and builds the same URL as the three-argument form.
        String lang = "CN";
        StringBuilder urlPath = new StringBuilder(this.getUserInfoUrl);
        urlPath.append('?');
        urlPath.append("access_token=").append(accessToken);
        urlPath.append("&openid=").append(openid);
        urlPath.append("&lang=").append(lang);
        return getUserInfo(urlPath);
    }

    /**
     * 获取微信用户信息通用
     * @param urlPath
     */
    private UserInfo getUserInfo(StringBuilder urlPath){
        // Both public getUserInfo overloads end here, so the parsing and error handling are
        // shared.
        try {
            String receive = HttpUtils.getHttps(urlPath);
            Map map= JSON.parseObject(receive);
            // Every listed field is required; if the response lacks any of them, such as
            // headimgurl, the NullPointerException is caught and null is returned.
            if (WxUtil.rightRes(map)) {
                UserInfo userInfo = new UserInfo();
                userInfo.setOpenid(map.get("openid").toString());
                userInfo.setNickName(map.get("nickname").toString());
                userInfo.setSex(map.get("sex").toString());
                userInfo.setProvince(map.get("province").toString());
                userInfo.setCity(map.get("city").toString());
                userInfo.setCountry(map.get("country").toString());
                userInfo.setHeadImgUrl(map.get("headimgurl").toString());
                // The privilege value is stored as text, whatever its toString gives, rather than
                // as a list.
                userInfo.setPrivilege(map.get("privilege").toString());
                return userInfo;
            } else {
                logger.warn("getUserInfoError："+map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
