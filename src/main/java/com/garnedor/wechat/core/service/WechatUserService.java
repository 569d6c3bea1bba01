package com.garnedor.wechat.core.service;

import com.garnedor.wechat.core.model.UserAccessToken;
import com.garnedor.wechat.core.model.UserInfo;
import com.garnedor.wechat.core.model.WxPassenger;

/**
 * 用户信息服务
 */
public interface WechatUserService {
    /**
     * 获取网页用户access_token
     * @param wxPassenger  公众号基本信息配置
     * @param code   授权code码
     * @return 出错时为null
     */
    UserAccessToken getUserAccessToken(WxPassenger wxPassenger, String code);

    /**
     * 用配置的公众号获取网页用户access_token
     * @param code  授权code码
     * @return 出错时为null
     */
    UserAccessToken getUserAccessToken(String code);

    /**
     * 获取微信用户信息
     * @param accessToken   access_token
     * @param openid   openid
     * @param lang   语言，为null时用CN
     * @return 出错时为null
     */
    UserInfo getUserInfo(String accessToken, String openid, String lang);

    /**
     * 获取微信用户信息（语言CN）
     * @param accessToken   access_token
     * @param openid   openid
     * @return 出错时为null
     */
    UserInfo getUserInfo(String accessToken, String openid);
}
