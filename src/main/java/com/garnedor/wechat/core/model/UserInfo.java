package com.garnedor.wechat.core.model;

import lombok.Data;

/**
 * 微信用户信息
 */
@Data
public class UserInfo {
    /**
     * 用户唯一标识
     */
    private String openid;
    /**
     * 昵称
     */
    private String nickName;
    /**
     * 性别，1为男性，2为女性，0为未知
     */
    private String sex;
    /**
     * 省份
     */
    private String province;
    /**
     * 城市
     */
    private String city;
    /**
     * 国家
     */
    private String country;
    /**
     * 头像url
     */
    private String headImgUrl;
    /**
     * 用户特权信息（json数组）
     */
    private String privilege;
}
