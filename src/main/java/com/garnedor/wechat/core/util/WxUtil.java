package com.garnedor.wechat.core.util;

import java.util.Map;

/**
 * 微信工具类
 */
public class WxUtil {
    /**
     * 判断微信接口的返回是否成功
     * @param map  微信接口的返回
     * @return 没有errcode或errcode为0时为true
     */
    public static boolean rightRes(Map map) {
        return map != null && (!map.containsKey("errcode") || "0".equals(String.valueOf(map.get("errcode"))));
    }
}
