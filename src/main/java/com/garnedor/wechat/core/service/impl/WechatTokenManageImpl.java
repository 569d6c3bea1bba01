/*
 * Caches WeChat access tokens per appId in HussarCacheManager, using "access_token_" + appId as
 * both the first and second argument of each cache call. getWxAccessToken reads the cache first
 * and, on a miss, fetches a token through WechatBaseService and stores it. saveAccessToken forces
 * a fresh fetch for the configured app, and upSetWxAccessToken writes a supplied token directly.
 * The default appId and appSecret come from the Spring environment when the object is built.
 */
package com.garnedor.wechat.core.service.impl;

import com.garnedor.hussar.core.cache.HussarCacheManager;
import com.garnedor.hussar.core.util.SpringContextHolder;
import com.garnedor.wechat.core.model.WxPassenger;
import com.garnedor.wechat.core.service.WechatBaseService;
import com.garnedor.wechat.core.service.WechatTokenManage;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * 微信token管理服务实现
 */
@Service
public class WechatTokenManageImpl implements WechatTokenManage {
    /**
     * 缓存管理接口
     */
    private HussarCacheManager hussarCacheManager;
    /**
     * 获取spring上下文
     */
    private ApplicationContext applicationContext = SpringContextHolder.getApplicationContext();

    /**
     * This is the source of fresh tokens when the cache misses or a refresh is forced.
     */
    private WechatBaseService wechatBaseService;

    /**
     * appId
     */
    private String appId = this.applicationContext.getEnvironment().getProperty("wechat.appId");
    /**
     * appSecret
     */
    private String appSecret = this.applicationContext.getEnvironment().getProperty("wechat.appSecret");

    /**
     * 微信token管理服务实现
     * @param hussarCacheManager
     * @param wechatBaseService
     */
    @Autowired
    public WechatTokenManageImpl(HussarCacheManager hussarCacheManager, WechatBaseService wechatBaseService){
        this.hussarCacheManager = hussarCacheManager;
        this.wechatBaseService = wechatBaseService;
    }

    /**
     * 更新token到缓存中
     * @param appId    appId
     * @param token    access_token
     */
    @Override
    public void upSetWxAccessToken(String appId, String token){
        // The same string is passed for both arguments; getWxAccessToken must build the identical
        // pair, or it will not find the value. For example, appId "wx1" gives "access_token_wx1"
        // twice.
        this.hussarCacheManager.setObject("access_token_" + appId, "access_token_" + appId, token);
    }

    /**
     * 主动刷新缓存中的accessToken
     */
    @Override
    public void saveAccessToken(){
        // The cache is not checked here: a new token is always fetched for the configured app and
        // overwrites any cached one.
        WxPassenger wxPassenger = new WxPassenger();
        wxPassenger.setAppId(this.appId);
        wxPassenger.setAppSecret(this.appSecret);
        String token = this.wechatBaseService.getAccessToken(wxPassenger);
        this.upSetWxAccessToken(this.appId, token);
    }

    /**
     * 获取微信token,从缓存获取
     * @param wxPassenger  请求参数
     */
    @Override
    public String getWxAccessToken(WxPassenger wxPassenger) {
        Object obj = this.hussarCacheManager.getObject("access_token_" + wxPassenger.getAppId(), "access_token_" + wxPassenger.getAppId());
        String token;
        // With a single argument, allNotNull is just a null check on the cached value.
        if (ObjectUtils.allNotNull(obj)){
            // The cast relies on every writer storing a String, as upSetWxAccessToken and the miss
            // branch below do.
            token = (String) obj;
        }else {
            // On a miss, the token is fetched and cached under the passenger's appId, so the next
            // call for that app is served from the cache.
            token = this.wechatBaseService.getAccessToken(wxPassenger);
            this.hussarCacheManager.setObject("access_token_" + wxPassenger.getAppId(), "access_token_" + wxPassenger.getAppId(), token);
        }
        return token;
    }
}
