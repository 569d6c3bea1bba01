/*
 * Tests the module end to end inside the example application. A WechatApiStub HTTP server is
 * started on a free local port before the context loads, and its address is registered as
 * stub.wechat-api. The tests call the services and the /wechat endpoint, then check both the
 * return values and what the server recorded in tokens and messages. Success cases use app
 * wx_stub_app with SECRET; the others send a wrong secret, token, code or template id and expect
 * null or "error".
 */
package com.garnedor.wechat.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garnedor.wechat.core.model.Template;
import com.garnedor.wechat.core.model.UserAccessToken;
import com.garnedor.wechat.core.model.UserInfo;
import com.garnedor.wechat.core.model.WxPassenger;
import com.garnedor.wechat.core.service.WechatBaseService;
import com.garnedor.wechat.core.service.WechatMessageService;
import com.garnedor.wechat.core.service.WechatTokenManage;
import com.garnedor.wechat.core.service.WechatUserService;
import com.garnedor.wechat.core.util.WxUtil;
import com.garnedor.wechat.stub.WechatApiStub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * 经示例应用测试本模块，微信接口指向测试启动的替身
 */
@SpringBootTest
@AutoConfigureMockMvc
class WechatModuleTest {
    private static final String SECRET = "stub_app_secret";

    private static WechatApiStub stub;

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private WechatBaseService wechatBaseService;
    @Autowired
    private WechatTokenManage wechatTokenManage;
    @Autowired
    private WechatMessageService wechatMessageService;
    @Autowired
    private WechatUserService wechatUserService;

    /**
     * Runs before the application context is built, so the server is already listening when beans
     * start. Port 0 lets the system choose a free port, and getPort reads the real one back.
     */
    @DynamicPropertySource
    static void pointAtStub(DynamicPropertyRegistry registry) throws IOException {
        stub = new WechatApiStub(0, "stubs/wechat-stub-data.json");
        registry.add("stub.wechat-api", () -> "http://127.0.0.1:" + stub.getPort());
    }

    /**
     * Every call builds a new WxPassenger for the same appId, so only the secret differs between
     * cases.
     */
    private static WxPassenger app(String secret) {
        WxPassenger wxPassenger = new WxPassenger();
        wxPassenger.setAppId("wx_stub_app");
        wxPassenger.setAppSecret(secret);
        return wxPassenger;
    }

    @Test
    void receivesTextMessageWithChineseContent() throws Exception {
        // The Chinese Content must come back unchanged in the JSON reply, which checks the
        // character encoding used when the UTF-8 body is read.
        String xml = "<xml><ToUserName><![CDATA[gh_account]]></ToUserName><FromUserName><![CDATA[o_stub_user]]></FromUserName>"
                + "<CreateTime>1700000000</CreateTime><MsgType><![CDATA[text]]></MsgType>"
                + "<Content><![CDATA[你好，公众号]]></Content><MsgId>1234567890</MsgId></xml>";
        mockMvc.perform(post("/wechat").content(xml.getBytes(StandardCharsets.UTF_8)))
                .andExpect(jsonPath("$.Content").value("你好，公众号"))
                .andExpect(jsonPath("$.FromUserName").value("o_stub_user"))
                .andExpect(jsonPath("$.MsgId").value("1234567890"));
    }

    @Test
    void ignoresEventsAndBodiesThatAreNotXml() throws Exception {
        // An event message and a body that is not XML must both give an empty response, which is
        // what a null map from doGetMessage produces.
        mockMvc.perform(post("/wechat").content("<xml><MsgType>event</MsgType><Event>subscribe</Event></xml>"))
                .andExpect(content().string(""));
        mockMvc.perform(post("/wechat").content("not xml")).andExpect(content().string(""));
    }

    @Test
    void rightResAcceptsOnlySuccessAnswers() {
        // Success is either no errcode at all or errcode 0; the number 0 passes because
        // String.valueOf(0) is "0", while 40001 gives "40001" and fails, as does a null map.
        assertTrue(WxUtil.rightRes(JSON.parseObject("{\"access_token\":\"t\"}")));
        assertTrue(WxUtil.rightRes(JSON.parseObject("{\"errcode\":0,\"errmsg\":\"ok\"}")));
        assertFalse(WxUtil.rightRes(JSON.parseObject("{\"errcode\":40001}")));
        assertFalse(WxUtil.rightRes(null));
    }

    @Test
    void getsAppAccessTokenAndNullForWrongSecret() {
        // The token must be one the server really issued; a wrong secret gets errcode 40001, so
        // getAccessToken returns null.
        assertTrue(stub.tokens.contains(wechatBaseService.getAccessToken(app(SECRET))));
        assertNull(wechatBaseService.getAccessToken(app("wrong_secret")));
    }

    @Test
    void servesCachedTokenUntilReplaced() {
        String token = wechatTokenManage.getWxAccessToken(app(SECRET));
        assertTrue(stub.tokens.contains(token));
        // The unchanged size of stub.tokens after the second read proves the cached token was
        // served without a new issue.
        int issued = stub.tokens.size();
        assertEquals(token, wechatTokenManage.getWxAccessToken(app(SECRET)));
        assertEquals(issued, stub.tokens.size());
        // saveAccessToken must replace the cached token with a newly issued one, so the next read
        // differs yet is still known to the server.
        wechatTokenManage.saveAccessToken();
        String saved = wechatTokenManage.getWxAccessToken(app(SECRET));
        assertNotEquals(token, saved);
        assertTrue(stub.tokens.contains(saved));
        // The cache is keyed by appId alone, and the next read returns the given value even though
        // the server never issued it.
        wechatTokenManage.upSetWxAccessToken("wx_stub_app", "given_token");
        assertEquals("given_token", wechatTokenManage.getWxAccessToken(app(SECRET)));
    }

    @Test
    void addsAndDeletesTemplates() {
        String token = wechatBaseService.getAccessToken(app(SECRET));
        // Adding returns the new template id and deleting it returns "0" once; a second delete
        // gets errcode 40037 and adding with an unissued token gets 40001, and both become
        // "error".
        String templateId = wechatMessageService.addTemplate(token, "TM00015");
        assertNotEquals("error", templateId);
        assertEquals("0", wechatMessageService.deleteTemplate(token, templateId));
        assertEquals("error", wechatMessageService.deleteTemplate(token, templateId));
        assertEquals("error", wechatMessageService.addTemplate("unknown_token", "TM00015"));
    }

    @Test
    void sendsTemplateMessageInAllThreeWays() {
        // All three overloads must post the same JSON, with templateId written as template_id
        // through @JSONField.
        String token = wechatBaseService.getAccessToken(app(SECRET));
        Template template = new Template();
        template.setTouser("o_stub_user");
        template.setTemplateId(wechatMessageService.addTemplate(token, "TM00015"));
        template.setUrl("https://shop.example/order/1");
        Template.TemplateData first = new Template.TemplateData();
        first.setValue("订单已发货");
        first.setColor("#173177");
        template.setData(Collections.singletonMap("first", first));
        wechatMessageService.doSendTemplateMessage(app(SECRET), template);
        wechatMessageService.doSendTemplateMessage(template);
        wechatMessageService.doSendTemplateMessage(token, template);
        JSONObject expected = JSON.parseObject("{\"touser\":\"o_stub_user\",\"template_id\":\"" + template.getTemplateId()
                + "\",\"url\":\"https://shop.example/order/1\",\"data\":{\"first\":{\"value\":\"订单已发货\",\"color\":\"#173177\"}}}");
        // Exactly three equal messages are expected, so no other test in the class may send a
        // template message, because stub.messages is shared.
        assertEquals(Collections.nCopies(3, expected), stub.messages);
    }

    @Test
    void exchangesEachCodeOnceForUserAccessToken() {
        // The server removes each code when it is used, so exchanging code_a again below must give
        // null; each test therefore uses its own code (a, b, c).
        UserAccessToken token = wechatUserService.getUserAccessToken(app(SECRET), "code_a");
        assertEquals("o_stub_user", token.getOpenid());
        // The server answers expires_in as the number 7200, and the test expects it as the string
        // "7200" in UserAccessToken.
        assertEquals("7200", token.getExpiresIn());
        assertEquals("snsapi_userinfo", token.getScope());
        assertNotNull(token.getAccessToken());
        assertNotNull(token.getRefreshToken());
        assertEquals("o_stub_user", wechatUserService.getUserAccessToken("code_b").getOpenid());
        assertNull(wechatUserService.getUserAccessToken("code_a"));
        assertNull(wechatUserService.getUserAccessToken("unknown_code"));
    }

    @Test
    void getsUserInfoForItsTokenOnly() {
        // userinfo answers only for the openid the token was issued to. The call without lang must
        // give an equal UserInfo under Lombok's @Data equals, and an unknown token gives null.
        String accessToken = wechatUserService.getUserAccessToken("code_c").getAccessToken();
        UserInfo userInfo = wechatUserService.getUserInfo(accessToken, "o_stub_user", "zh_CN");
        assertEquals("o_stub_user 张三 1 广东 深圳 中国 https://head.example/o_stub_user.png [\"chinaunicom\"]",
                String.join(" ", userInfo.getOpenid(), userInfo.getNickName(), userInfo.getSex(), userInfo.getProvince(),
                        userInfo.getCity(), userInfo.getCountry(), userInfo.getHeadImgUrl(), userInfo.getPrivilege()));
        assertEquals(userInfo, wechatUserService.getUserInfo(accessToken, "o_stub_user"));
        assertNull(wechatUserService.getUserInfo("unknown_token", "o_stub_user"));
    }
}
