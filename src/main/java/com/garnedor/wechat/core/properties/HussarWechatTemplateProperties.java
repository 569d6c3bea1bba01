package com.garnedor.wechat.core.properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 模板消息配置，每个url以access_token=结尾
 */
@Data
@ConfigurationProperties(prefix = "wechat")
public class HussarWechatTemplateProperties {
    /**
     * 发送模版消息url
     */
    private String sendTemplate = "https://api.weixin.qq.com/cgi-bin/message/template/send?access_token=";
    /**
     * 添加模板消息url
     */
    private String addTemplate = "https://api.weixin.qq.com/cgi-bin/template/api_add_template?access_token=";
    /**
     * 删除模板消息url
     */
    private String deleteTemplate = "https://api.weixin.qq.com/cgi-bin/template/del_private_template?access_token=";
}
