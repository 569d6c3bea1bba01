/*
 * Converts between the XML of account callbacks and Java values. xmlToMap parses the request body
 * with a DOM parser and flattens the root element's children into a name-to-text map; objectToXml
 * builds a reply document from a WxMessage by string concatenation.
 */
package com.garnedor.wechat.core.util;

import com.garnedor.wechat.core.model.WxMessage;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * 公众号消息工具类
 */
public class MessageUtils {
    /**
     * 解析公众号回调的xml
     * @param request  请求，按其字符编码读取
     * @return xml根元素下各元素名到文本
     */
    public static Map<String, String> xmlToMap(HttpServletRequest request) throws Exception {
        Map<String, String> map = new HashMap<>();
        Node root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(request.getReader())).getDocumentElement();
        // Text and whitespace between elements are skipped, a nested element gives all its text
        // through getTextContent, and a repeated name keeps its last value, e.g.
        // <Content><![CDATA[hi]]></Content> gives Content=hi.
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                map.put(node.getNodeName(), node.getTextContent());
            }
        }
        return map;
    }

    /**
     * 生成回复公众号的xml
     * @param msg  回复消息
     */
    public static String objectToXml(WxMessage msg) {
        // Values go into CDATA sections unescaped, and a null field is written as the text null.
        return "<xml><ToUserName><![CDATA[" + msg.getToUserName() + "]]></ToUserName>"
                + "<FromUserName><![CDATA[" + msg.getFromUserName() + "]]></FromUserName>"
                + "<CreateTime>" + msg.getCreateTime() + "</CreateTime>"
                + "<MsgType><![CDATA[" + msg.getMsgType() + "]]></MsgType>"
                + "<Content><![CDATA[" + msg.getContent() + "]]></Content></xml>";
    }
}
