package com.garnedor.wechat.core.config;

import com.garnedor.wechat.core.properties.HussarWechatTemplateProperties;
import com.garnedor.wechat.core.properties.HussarWechatUserProperties;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 微信公众号模块自动配置：绑定配置并注册各服务
 */
@Configuration
@EnableConfigurationProperties({HussarWechatTemplateProperties.class, HussarWechatUserProperties.class})
@ComponentScan("com.garnedor.wechat.core.service.impl")
public class WechatAutoConfiguration {
}
