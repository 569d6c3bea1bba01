package com.garnedor.wechat.core.service;

import com.garnedor.wechat.core.model.WxPassenger;

/**
 * 微信token管理服务
 */
public interface WechatTokenManage {
    /**
     * 更新token到缓存中
     * @param appId    appId
     * @param token    access_token
     */
    void upSetWxAccessToken(String appId, String token);

    /**
     * 主动刷新缓存中的accessToken
     */
    void saveAccessToken();

    /**
     * 获取微信token,从缓存获取
     * @param wxPassenger  请求参数
     */
    String getWxAccessToken(WxPassenger wxPassenger);
}
