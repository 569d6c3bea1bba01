package com.garnedor.wechat.core.service;

import com.garnedor.wechat.core.model.Template;
import com.garnedor.wechat.core.model.WxPassenger;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 微信消息接口
 */
public interface WechatMessageService {
    /**
     * 接收AND解析公众号回调的消息
     * @return 解析后的消息参数，非文本消息或出错时为null
     */
    Map doGetMessage(HttpServletRequest request);

    /**
     * 发送模版消息
     * @param wxPassenger  公众号基本信息
     * @param template   模板内容
     */
    void doSendTemplateMessage(WxPassenger wxPassenger, Template template);

    /**
     * 用配置的公众号发送模版消息
     * @param template   模板内容
     */
    void doSendTemplateMessage(Template template);

    /**
     * 用给定的access_token发送模板消息
     * @param token
     * @param template
     */
    void doSendTemplateMessage(String token, Template template);

    /**
     * 添加模板消息
     * @param token
     * @param shortId  短编号（例如：TM00015）
     * @return 模板id，出错时为"error"
     */
    String addTemplate(String token, String shortId);

    /**
     * 删除模板消息
     * @param token
     * @param templateId
     * @return 成功时为"0"，出错时为"error"
     */
    String deleteTemplate(String token, String templateId);
}
