package com.garnedor.hussar.core.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 替身（stand-in）：hussar框架的spring上下文持有者，该框架在此无法获取。
 * 经META-INF/spring.factories注册为上下文初始化器，在任何bean创建之前持有上下文。
 */
public class SpringContextHolder implements ApplicationContextInitializer<ConfigurableApplicationContext> {
    /**
     * spring上下文
     */
    private static ApplicationContext applicationContext;

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    @Override
    public void initialize(ConfigurableApplicationContext context) {
        applicationContext = context;
    }
}
