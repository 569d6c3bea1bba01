package com.garnedor.wechat.core.model;

import lombok.Data;

/**
 * 公众号基本信息
 */
@Data
public class WxPassenger {
    /**
     * appId
     */
    private String appId;
    /**
     * appSecret
     */
    private String appSecret;
}
