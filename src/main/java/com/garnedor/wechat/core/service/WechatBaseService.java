package com.garnedor.wechat.core.service;

import com.garnedor.wechat.core.model.WxPassenger;

/**
 * 微信基础服务
 */
public interface WechatBaseService {
    /**
     * 获取公众号access_token
     * @param wxPassenger  公众号基本信息
     * @return access_token，出错时为null
     */
    String getAccessToken(WxPassenger wxPassenger);
}
