/*
 * Stand-in for the recharge library's payment entry. Its payment is a billing service, which is not
 * rebuilt here: pay() answers unpaid. Only a test's own call to setPaidForTest(true) makes it answer
 * paid, with the order it was handed.
 */
package cn.m4399.recharge;

import android.content.Context;

import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.HashMap;

import org.json.JSONObject;

public class RechargeCenter {
    /** The code of the unpaid answer. */
    public static final int UNPAID = 0;

    private static boolean paidForTest;

    private JSONObject payConfig;
    private boolean supportExcess;

    public interface OnPayFinishedListener {
        void onPayFinished(boolean success, int code, String message);
    }

    public RechargeCenter(Context context) {
        FtnnRes.init(context);
    }

    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public void init(JSONObject payConfig) {
        this.payConfig = payConfig;
    }

    public void setSupportExcess(boolean supportExcess) {
        this.supportExcess = supportExcess;
    }

    public void pay(Context context, HashMap<String, String> params, OnPayFinishedListener listener) {
        if (!paidForTest) {
            listener.onPayFinished(false, UNPAID, "未支付：计费服务不可用");
            return;
        }
        JSONObject order = new JSONObject(params);
        try {
            order.put("support_excess", supportExcess);
            order.put("pay_config", payConfig);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        listener.onPayFinished(true, 100, order.toString());
    }
}
