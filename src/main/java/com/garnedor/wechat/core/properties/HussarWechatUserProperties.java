package com.garnedor.wechat.core.properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 用户配置
 */
@Data
@ConfigurationProperties(prefix = "wechat")
public class HussarWechatUserProperties {
    /**
     * 获取网页授权access_token的url
     */
    private String userAccessTokenUrl = "https://api.weixin.qq.com/sns/oauth2/access_token";
    /**
     * 获取用户信息的url
     */
    private String getUserInfoUrl = "https://api.weixin.qq.com/sns/userinfo";
    /**
     * 授权类型
     */
    private String grantType = "authorization_code";
}
