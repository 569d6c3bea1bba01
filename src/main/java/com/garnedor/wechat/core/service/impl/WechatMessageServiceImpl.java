/*
 * Handles WeChat official-account messaging: it parses callback XML from an HTTP request, and it
 * sends, adds and deletes template messages by posting JSON to configured endpoint URLs with an
 * access token appended. The endpoint URLs come from HussarWechatTemplateProperties in the
 * constructor. The default appId and appSecret are read from the Spring environment through
 * SpringContextHolder while the object is being built, so that context must already be available
 * when this bean is created. The template overloads that take a WxPassenger get their token from
 * WechatBaseService, while the others use the token the caller passes. Add and delete report
 * failure by returning the string "error" rather than throwing.
 */
package com.garnedor.wechat.core.service.impl;

import com.alibaba.fastjson.JSON;
import com.garnedor.hussar.core.util.SpringContextHolder;
import com.garnedor.wechat.core.model.Template;
import com.garnedor.wechat.core.model.WxMessage;
import com.garnedor.wechat.core.model.WxPassenger;
import com.garnedor.wechat.core.properties.HussarWechatTemplateProperties;
import com.garnedor.wechat.core.service.WechatBaseService;
import com.garnedor.wechat.core.service.WechatMessageService;
import com.garnedor.wechat.core.util.HttpUtils;
import com.garnedor.wechat.core.util.MessageUtils;
import com.garnedor.wechat.core.util.WxUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * 微信消息接口
 */
@Service
public class WechatMessageServiceImpl implements WechatMessageService {
    /**
     * 获取spring上下文
     */
    private ApplicationContext applicationContext = SpringContextHolder.getApplicationContext();

    /**
     * appId
     */
    private String appId = this.applicationContext.getEnvironment().getProperty("wechat.appId");
    /**
     * appSecret
     */
    private String appSecret = this.applicationContext.getEnvironment().getProperty("wechat.appSecret");

    /**
     * 微信日志打印
     */
    private static final Logger logger = LoggerFactory.getLogger(WechatMessageServiceImpl.class);

    /**
     * 发送模版消息url
     */
    private String sendTemplateApi;

    /**
     * 添加模板消息
     */
    private String addTemplate;

    /**
     * 删除模板消息
     */
    private String deleteTemplate;


    /**
     * 微信token处理服务
     */
    private WechatBaseService wechatBaseService;

    /**
     * 微信消息接口实现
     * @param hussarWechatTemplateProperties  模板消息配置
     * @param wechatBaseService  微信token处理服务
     */
    @Autowired
    public WechatMessageServiceImpl(HussarWechatTemplateProperties hussarWechatTemplateProperties, WechatBaseService wechatBaseService){
        // Each configured URL is used as a prefix, and the token is appended with no separator, so
        // each value must end exactly where the token value begins.
        this.sendTemplateApi = hussarWechatTemplateProperties.getSendTemplate();
        this.addTemplate = hussarWechatTemplateProperties.getAddTemplate();
        this.deleteTemplate = hussarWechatTemplateProperties.getDeleteTemplate();
        this.wechatBaseService = wechatBaseService;
    }

    /**
     * 接收AND解析公众号回调的消息
     * @return 解析后的消息参数，非文本消息或出错时为null
     */
    @Override
    public Map doGetMessage(HttpServletRequest request){
        try {
            // This must run before MessageUtils.xmlToMap reads the body, because the servlet API
            // ignores the encoding once the body has been read.
            request.setCharacterEncoding("UTF-8");
            Map<String,String> map = MessageUtils.xmlToMap(request);
            //开发者微信号
            String ToUserName = map.get("ToUserName");
            //发送方帐号（一个OpenID
            String FromUserName = map.get("FromUserName");
            //消息创建时间 （整型）
            String CreateTime = map.get("CreateTime");
            /*
             *信息类型，
             * text文本
             * 事件推送，
             *  关注：（FromUserName: Event:）subscribe；
             *  取消关注：（FromUserName: Event:）unsubscribe
             */
            String MsgType = map.get("MsgType");
            //内容
            String Content = map.get("Content");
            String MsgId = map.get("MsgId");
            String xml=null;
            // The literal goes first, so a missing MsgType (null) also counts as non-text and
            // returns null instead of throwing.
            if(!"text".equalsIgnoreCase(MsgType)){
                return null;
            }
            WxMessage msg=new WxMessage();
            // The sender and receiver are swapped so that the reply goes from the account back to
            // the user who wrote.
            msg.setFromUserName(ToUserName);
            msg.setToUserName(FromUserName);
            msg.setContent("您发送的消息是text文本消息很帅");
            msg.setMsgId(MsgId);
            msg.setMsgType("text");
            // The value is in milliseconds, taken from the local clock.
            msg.setCreateTime(System.currentTimeMillis());
            // The reply XML is only printed to stdout; the caller gets the parsed request map, not
            // this reply.
            xml=MessageUtils.objectToXml(msg);
            System.out.println(xml);
            return map;
        } catch (UnsupportedEncodingException e) {
            // Both catch branches print the stack trace and fall through to the final return null,
            // so callers see null for parse errors as well as for non-text messages.
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 发送模版消息
     * @param wxPassenger  公众号基本信息
     * @param template   模板内容
     */
    @Override
    public void doSendTemplateMessage(WxPassenger wxPassenger, Template template){
        // The token is requested from WechatBaseService on every send, for whichever app the
        // passenger describes.
        String token = wechatBaseService.getAccessToken(wxPassenger);
        // A fresh builder is used each time, so the shared sendTemplateApi string is never
        // changed.
        StringBuilder string = new StringBuilder(this.sendTemplateApi);
        string.append(token);
        // The response from postJson is discarded; the String-token overload below uses
        // postJsonNoResult instead.
        HttpUtils.postJson(string, template);
    }

    /**
     * 发送模版消息
     * @param template   模板内容
     */
    @Override
    public void doSendTemplateMessage(Template template){
        // The configured default credentials are used; if the wechat.appId or wechat.appSecret
        // properties are absent, these fields hold null.
        WxPassenger wxPassenger = new WxPassenger();
        wxPassenger.setAppId(this.appId);
        wxPassenger.setAppSecret(this.appSecret);
        doSendTemplateMessage(wxPassenger, template);
    }

    /**
     * 发送模板消息
     * @param token
     * @param template
     */
    @Override
    public void doSendTemplateMessage(String token, Template template){
        // No token lookup happens here; an expired or empty token is sent exactly as given.
        StringBuilder string = new StringBuilder(this.sendTemplateApi);
        string.append(token);
        HttpUtils.postJsonNoResult(string, template);
    }

    /**
     * 添加模板消息
     * @param token
     * @param shortId  短编号（例如：TM00015），获取方式为登录微信公众平台，选择功能-模板消息，使用模板前，先点击“添加模板”，在模板内容中找到对应模板的模板编号AT0377
     * @return
     */
    @Override
    public String addTemplate(String token, String shortId){
        // The map holds a single key, template_id_short, and is serialized as the JSON request
        // body.
        Map template_short = new HashMap<String,String>(2);
        template_short.put("template_id_short",shortId);
        StringBuilder string = new StringBuilder(this.addTemplate);
        string.append(token);
        try {
            String receive = HttpUtils.postJson(string,template_short);
            Map map= JSON.parseObject(receive);
            // WxUtil.rightRes decides success; on success the new template_id is returned, and if
            // that key is absent, toString throws and the catch turns it into "error".
            if (WxUtil.rightRes(map)){
                return map.get("template_id").toString();
            }else {
                logger.warn("addTemplateError："+map);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // "error" is the sentinel both for a rejected response and for any exception, so callers
        // must compare strings rather than catch.
        return "error";
    }

    /**
     * 删除模板消息
     * @param token
     * @param templateId
     * @return
     */
    @Override
    public String deleteTemplate(String token, String templateId){
        // The body is {"template_id": templateId}, posted to the deleteTemplate URL with the token
        // appended.
        Map template_id = new HashMap<String,String>(2);
        template_id.put("template_id",templateId);
        StringBuilder string = new StringBuilder(this.deleteTemplate);
        string.append(token);
        try {
            String receive = HttpUtils.postJson(string,template_id);
            Map map= JSON.parseObject(receive);
            if (WxUtil.rightRes(map)){
                // On success the response's errcode is returned as text, not the template id.
                return map.get("errcode").toString();
            }else {
                logger.warn("deleteTemplateError："+map);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return "error";
    }
}
