package com.garnedor.wechat.core.model;

import lombok.Data;

/**
 * 网页授权access_token
 */
@Data
public class UserAccessToken {
    /**
     * 网页授权接口调用凭证
     */
    private String accessToken;
    /**
     * 超时时间（秒）
     */
    private String expiresIn;
    /**
     * 用户唯一标识
     */
    private String openid;
    /**
     * 刷新access_token的凭证
     */
    private String refreshToken;
    /**
     * 用户授权的作用域
     */
    private String scope;
}
