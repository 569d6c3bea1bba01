package com.garnedor.wechat.core.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Map;

import lombok.Data;

/**
 * 模板消息
 */
@Data
public class Template {
    /**
     * 接收者openid
     */
    private String touser;
    /**
     * 模板id
     */
    @JSONField(name = "template_id")
    private String templateId;
    /**
     * 模板跳转链接
     */
    private String url;
    /**
     * 模板数据，键为模板中的参数名（如first）
     */
    private Map<String, TemplateData> data;

    /**
     * 模板参数
     */
    @Data
    public static class TemplateData {
        /**
         * 参数值
         */
        private String value;
        /**
         * 颜色
         */
        private String color;
    }
}
