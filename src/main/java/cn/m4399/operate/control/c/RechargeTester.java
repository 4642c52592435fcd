/*
 * Performs a test payment against a debug endpoint instead of the real payment engine. recharge
 * gathers uid, name and server from SdkEnvironment and adds the pay token, amount, mark, subject
 * and the game name and union given to the constructor. It then signs them and posts the form, and
 * the response handler reports the outcome through the listener. The progress dialog is a field
 * created in recharge before the post, because the asynchronous handler shows and hides it.
 */
package cn.m4399.operate.control.c;

import android.content.Context;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.session.SdkEnvironment;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.thirdparty.codec.binary.Base64;
import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.ui.widget.MyProgressDialog;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.json.JSONObject;

public class RechargeTester {
    private String gameName;
    private String gameUnion;
    /**
     * Stays a no-op unless recharge receives a non-null listener.
     */
    private OperateCenter.OnRechargeFinishedListener rechargeListener = new OperateCenter.OnRechargeFinishedListener() {
        @Override
        public void onRechargeFinished(boolean success, int code, String message) {
        }
    };
    private MyProgressDialog progressDialog;

    public RechargeTester(String gameName, String gameUnion) {
        this.gameName = gameName;
        this.gameUnion = gameUnion;
    }

    public void recharge(Context context, String token, String mark, String subject, String money,
                         OperateCenter.OnRechargeFinishedListener listener) {
        if (null != listener) {
            rechargeListener = listener;
        }

        progressDialog = MyProgressDialog.create(context,
                getString("m4399_rec_on_loading"));
        SdkEnvironment session = SdkEnvironment.getInstance();
        String uid = session.getUserInfo().getUid();
        String uname = session.getUserInfo().getName();
        String server = session.getUserInfo().getServer();
        // sign does not read this variable but appends the same literal, so the two values must
        // change together.
        String payType = "77";

        RequestParams params = new RequestParams();
        params.put("pay_type", payType);
        params.put("uid", uid);
        params.put("uname", uname);
        params.put("token", token);
        params.put("server", server);
        params.put("game_union", gameUnion);
        params.put("game_name", gameName);
        params.put("mark", mark);
        params.put("pay_money", money);
        params.put("jelock", "1");
        params.put("subject", subject);
        params.put("body", gameName);
        params.put("sdk_sign", sign(uname, money, mark, uid, token));
        postTestRequest(params);
    }

    private void postTestRequest(RequestParams params) {
        AsyncHttpClient client = new AsyncHttpClient();
        FtnnLog.v("RechargeTester", "Test Recharge Params: {" + "https://pay.example/openapi/debug-payApi.html"
                + "; " + params + "}");
        client.post("https://pay.example/openapi/debug-payApi.html", params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                progressDialog.showDialog();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                progressDialog.hideDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                FtnnLog.v("RechargeTester", "requestImp, onSuccess: [ statusCode="
                        + statusCode + ", response=" + response + "]");
                // A success callback with no JSON body is reported as a network error.
                if (null == response) {
                    fail(getString("m4399_ope_network_error"));
                    return;
                }
                handleResponse(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                FtnnLog.v("RechargeTester", "requestImp, onFailure: [ statusCode="
                        + statusCode + ", errorResponse=" + errorResponse + "]");
                fail(e.getMessage());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                FtnnLog.v("RechargeTester", "requestImp, onFailure: [ statusCode="
                        + statusCode + ", responseString=" + responseString + "]");
                fail(throwable.getMessage());
            }
        });
    }

    /**
     * Md5( Base64 ( Gameunion+paytype+money+mark+uid+urlencode ( uname )+token ) )[8,24]
     */
    private String sign(String uname, String money, String mark, String uid, String token) {
        // If UTF-8 encoding throws, the raw name is kept and signing continues. Otherwise spaces
        // become + and reserved characters become percent escapes.
        try {
            uname = URLEncoder.encode(uname, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            FtnnLog.w("RechargeTester", e.getMessage());
        }

        StringBuffer sb = new StringBuffer();
        // The game union comes from RechargeSettings, not the gameUnion field, so this relies on
        // RechargeHelper.init having built the settings from the same config. Example: union g1,
        // amount 6, mark m1, uid 42, name a b and token t give the string g1776m142a+bt.
        sb.append(RechargeSettings.getSettings().getGameUnion()).append("77").append(money).append(mark).
                append(uid).append(uname).append(token);
        // The bytes come from the platform default charset before Base64 encoding.
        String base64Str = Base64.encodeBase64String(sb.toString().getBytes());
        FtnnLog.d("RechargeTester", base64Str);
        String md5Str = StringUtils.strToMd5(base64Str);
        // Keeps the 16 characters at positions 8 to 23 of the MD5 string.
        return md5Str.substring(8, 24);
    }


    /**
     * Success is decided by comparing the code as a string with 100. The reported code is its
     * integer form, defaulting to 77 when the field is missing or not numeric, and the message is
     * passed through either way.
     */
    private void handleResponse(JSONObject response) {
        String code = response.optString("code");
        int codeInt = response.optInt("code", 77);
        String msg = response.optString("message");
        if ("100".equals(code)) {
            rechargeListener.onRechargeFinished(true, codeInt, msg);
        } else {
            rechargeListener.onRechargeFinished(false, codeInt, msg);
        }
    }

    /**
     * Every local failure, whether a transport error or a missing body, is reported with code 77
     * and the given text.
     */
    private void fail(String error) {
        rechargeListener.onRechargeFinished(false, 77, error);
    }

    private String getString(String id) {
        return FtnnRes.RStringStr(id);
    }
}
