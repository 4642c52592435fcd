/*
 * Tests recharge through OperateCenter: a normal payment is unpaid by default and paid with
 * RechargeCenter's test flag, and a paid order JSON carries the pay token and order fields. A test
 * payment goes to debug-payApi and gives code 100. The server refuses it with code 92 once
 * pay_money is changed, and an answer without a code gives 77. Recharge without a pay token gives
 * 68, and without a loaded config it gives 66. recharge() blocks until onRechargeFinished sets
 * paid.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.m4399.recharge.RechargeCenter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class RechargeTest extends PlatformTest {

    private static class RechargeResult implements OperateCenter.OnRechargeFinishedListener {
        /**
         * paid stays null until the callback, which is what recharge() waits on.
         */
        Boolean paid;
        int code;
        String content;

        @Override
        public void onRechargeFinished(boolean payResult, int accountCode, String content) {
            this.paid = payResult;
            this.code = accountCode;
            this.content = content;
        }
    }

    private RechargeResult recharge(int amount) {
        RechargeResult result = new RechargeResult();
        center.recharge(activity, amount, "prod-1", "100 元宝", result);
        Callbacks.waitUntil(() -> result.paid != null);
        return result;
    }

    @Test
    public void paymentGoesToTheBillingServiceWithThePayToken() throws Exception {
        init("GAME_PLAIN");
        login("player1", "secret1");
        // This setting reaches the order as support_excess.
        center.setSupportExcess(true);

        // Without the test flag, the payment ends unpaid with RechargeCenter.UNPAID.
        RechargeResult unpaid = recharge(60);
        assertFalse(unpaid.paid);
        assertEquals(RechargeCenter.UNPAID, unpaid.code);

        RechargeCenter.setPaidForTest(true);
        // The flag is static, so finally resets it for the other tests.
        try {
            RechargeResult paid = recharge(60);
            assertTrue(paid.paid);
            JSONObject order = new JSONObject(paid.content);
            assertEquals(32, order.getString("token").length());
            assertEquals("10001", order.getString("uid"));
            assertEquals("player1", order.getString("uname"));
            // No setServer was called, so the order's server is "0".
            assertEquals("0", order.getString("server"));
            assertEquals("prod-1", order.getString("mark"));
            assertEquals("100 元宝", order.getString("subject"));
            // je holds the amount as a string.
            assertEquals("60", order.getString("je"));
            assertTrue(order.getBoolean("support_excess"));
            assertEquals("test", order.getJSONObject("pay_config").getString("channels"));
        } finally {
            RechargeCenter.setPaidForTest(false);
        }
    }

    @Test
    public void testPaymentIsSignedAndAChangedAmountOrAnAnswerWithoutCodeIsRefused()
            throws Throwable {
        // setTestRecharge sends the payment to debug-payApi.html, and success there gives code
        // 100.
        init(new OperateCenterConfig.Builder(activity).setGameKey("GAME_PLAIN").setTestRecharge(true));
        login("player1", "secret1");

        RechargeResult result = recharge(30);
        assertTrue(result.paid);
        assertEquals(100, result.code);

        // The recorded form includes the pseudo-keys :path and :scheme, which are dropped before
        // the form is re-posted with only pay_money changed.
        Map<String, String> form = new HashMap<>(server.requests("/openapi/debug-payApi.html").get(0));
        form.remove(":path");
        form.remove(":scheme");
        form.put("pay_money", "3000");
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            // Values are URL-encoded, and the trailing & is left in place.
            body.append(field.getKey()).append('=')
                    .append(java.net.URLEncoder.encode(field.getValue(), "UTF-8")).append('&');
        }
        JSONObject refused = new JSONObject(post("https://pay.example/openapi/debug-payApi.html",
                body.toString()));
        // The server refuses the changed amount with code 92.
        assertEquals("92", refused.getString("code"));

        // pay.html returns a token so that the payment reaches debug-payApi. Its answer has no
        // code, which gives 77 with the message as content.
        whileServerAnswers(Map.of("/openapi/pay.html", "{\"code\":100,\"result\":{\"token\":\"t\"}}",
                "/openapi/debug-payApi.html", "{\"message\":\"busy\"}"), () -> {
                    RechargeResult unanswered = recharge(30);
                    assertFalse(unanswered.paid);
                    assertEquals(77, unanswered.code);
                    assertEquals("busy", unanswered.content);
                });
    }

    @Test
    public void noPayTokenGives68() throws Exception {
        init("GAME_PLAIN");
        RechargeResult noSession = recharge(10);
        // Without a login, the content equals the SDK's own message for 68.
        assertEquals(68, noSession.code);
        assertEquals(OperateCenter.getResultMsg(68), noSession.content);

        login("player1", "secret1");
        // Even when logged in, a pay token that can't be fetched from the stopped server gives 68.
        server.stop();
        try {
            assertEquals(68, recharge(10).code);
        } finally {
            server = standin.PlatformServer.start();
        }
    }

    @Test
    public void rechargeBeforeTheConfigLoadsItFirstElseGives66() throws Exception {
        init("UNKNOWN_GAME");
        RechargeResult noConfig = recharge(10);
        // The UNKNOWN_GAME config fails, so recharge reports 66 with the init error message.
        assertEquals(66, noConfig.code);
        assertEquals("充值失败，初始化出错", noConfig.content);
        center.destroy();
        int before = server.requests("/openapi/game-config.html").size();
        int[] mark = configMark();

        // With no stored session, init reports at once; the config's answer has not come yet.
        center = OperateCenter.getInstance();
        center.setConfig(new OperateCenterConfig.Builder(activity).setGameKey("GAME_PLAIN").build());
        // Empty listeners and no waiting, so recharge runs before the config answer arrives.
        center.init(activity, new OperateCenter.OnInitGloabListener() {
            @Override
            public void onInitFinished(boolean isFastLogined, User user) {
            }

            @Override
            public void onUserAccountLogout() {
            }
        });
        RechargeResult result = recharge(10);
        // Two config requests since before: one from init and one from recharge. The single
        // pay.html request shows that the payment went on, then ended in 68 because there is no
        // session.
        assertEquals(2, server.requests("/openapi/game-config.html").size() - before);
        assertEquals(1, server.requests("/openapi/pay.html").size());
        assertEquals(68, result.code);
        // Waits for the pending config request to finish before teardown.
        awaitConfig(mark);
    }

    @Test
    public void resultMessagesFallBackToTheUnknownCircumstance() {
        init("GAME_PLAIN");
        assertEquals("登录成功", OperateCenter.getResultMsg(16));
        // Any code with no message falls back to the unknown-circumstance text.
        assertEquals("未知情况", OperateCenter.getResultMsg(12345));
    }
}
