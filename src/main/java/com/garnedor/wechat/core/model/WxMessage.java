package com.garnedor.wechat.core.model;

import lombok.Data;

/**
 * 公众号消息
 */
@Data
public class WxMessage {
    /**
     * 接收方帐号
     */
    private String ToUserName;
    /**
     * 发送方帐号
     */
    private String FromUserName;
    /**
     * 消息创建时间
     */
    private long CreateTime;
    /**
     * 消息类型
     */
    private String MsgType;
    /**
     * 内容
     */
    private String Content;
    /**
     * 消息id
     */
    private String MsgId;
}
