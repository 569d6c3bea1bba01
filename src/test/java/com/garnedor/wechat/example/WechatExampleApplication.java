/*
 * Boots a Spring Boot web application and exposes POST /wechat, which passes the raw request to
 * WechatMessageService.doGetMessage. The resulting map becomes the response body, and the tests
 * expect an empty body when the service returns null. It also registers a HussarCacheManager bean.
 */
package com.garnedor.wechat.example;

import com.garnedor.hussar.core.cache.HussarCacheManager;
import com.garnedor.wechat.core.service.WechatMessageService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例：载入本模块的Spring Boot应用，接收公众号推送的消息
 */
@SpringBootApplication
@RestController
public class WechatExampleApplication {
    /**
     * 微信消息接口
     */
    @Autowired
    private WechatMessageService wechatMessageService;

    public static void main(String[] args) {
        SpringApplication.run(WechatExampleApplication.class, args);
    }

    /**
     * hussar应用都有的缓存管理
     */
    @Bean
    public HussarCacheManager hussarCacheManager() {
        return new HussarCacheManager();
    }

    /**
     * 公众号推送消息的地址
     */
    @PostMapping("/wechat")
    public Map wechat(HttpServletRequest request) {
        // The map is written as JSON, so each XML element name becomes a JSON field, e.g. Content
        // or MsgId.
        return wechatMessageService.doGetMessage(request);
    }
}
