/*
 * Carries a session over from an older configuration store. It reads an encoded value from the
 * "yj_sdk_config" preferences, takes its last 32 characters as an access token and posts it to the
 * server for exchange. A reply with code "100" and a non-empty state and uid becomes the current
 * user info and turns the login flag on; any other reply is only logged. The old preferences are
 * wiped on each call once they were opened, whether or not a token was found.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.session.SdkEnvironment;
import cn.m4399.recharge.thirdparty.codec.binary.Base64;
import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class TokenExchanger {
    private Context context;

    public TokenExchanger(Context context) {
        // The context is taken from the SDK configuration's getAppContext, and the preferences are
        // later read through it.
        this.context = OperateCenter.getInstance().getConfig().getAppContext();
    }

    public void migrateOldToken() {
        String userToken = null;
        SharedPreferences sp = null;
        try {
            sp = context.getSharedPreferences("yj_sdk_config", Context.MODE_PRIVATE);
            // The stored value is decoded from Base64, and the token is its last 32 characters: a
            // 40-character decoded string gives characters 8 to 39.
            byte[] tokenVal = Base64.decodeBase64(sp.getString("userinfo", null));
            String token = new String(tokenVal);
            userToken = token.substring(token.length() - 32, token.length());
        } catch (Exception e) {
            FtnnLog.w("TokenExchanger", "Unable to read old sdk token");
        }

        if (userToken != null) {
            exchangeToken(userToken);
        }

        // This runs right after the request is merely started, so the old data is gone before the
        // exchange answers, and a failed exchange leaves nothing here for a later call to read.
        if (sp != null) {
            sp.edit().clear().commit();
        }
    }

    private void exchangeToken(String userToken) {

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("device", SdkEnvironment.getInstance().getDeviceJson());
        params.put("accessToken", userToken);

        FtnnLog.v("TokenExchanger", "exchangeToken: requesting");

        client.post("https://m.gameapi.example/openapi/oauth-migrate.html", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                if (response != null && response.optString("code").equals("100")) {
                    handleExchangeResult(response.optJSONObject("result"));
                } else {
                    FtnnLog.d("TokenExchanger", "Unable to exchange token...");
                    FtnnLog.v("TokenExchanger", "onSuccess: [ statusCode=" + statusCode
                            + ", response=" + response + "]");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                    JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                FtnnLog.d("TokenExchanger", "Unable to exchange token...");
                FtnnLog.v("TokenExchanger", "onSuccess: [ statusCode=" + statusCode
                        + ", errorResponse=" + errorResponse + "]");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                    Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                FtnnLog.d("TokenExchanger", "Unable to exchange token...");
                FtnnLog.v("TokenExchanger", "onSuccess: [ statusCode=" + statusCode
                        + ", responseString=" + responseString + "]");
            }
        });
    }

    private void handleExchangeResult(JSONObject result) {

        // Both state and uid must be non-empty; otherwise nothing is saved and the login flag
        // stays as it was.
        if (StringUtils.isEmpty(result.optString("state"))
                || StringUtils.isEmpty(result.optString("uid")))
            return;
        // The server's result supplies the user fields, while the current server selection is
        // kept.
        saveUserInfo(new UserInfo(result, SdkEnvironment.getInstance().getUserInfo().getServer()));
        // Setting the flag to true also posts the message that shows the assistant window.
        AccountManager.setLogin(true);
    }

    private void saveUserInfo(UserInfo info) {

        SdkEnvironment.getInstance().setUserInfo(info);
    }
}
