/*
 * Logs out the current user: the local account is cleared at once, and the saved state is then
 * sent to the server, whose answer only decides the result code given to the listener. The
 * listener lives in a static field that a null argument leaves unchanged, with a no-op in place
 * until one is set.
 */
package cn.m4399.operate.control.accountcenter;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.session.SdkEnvironment;
import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class LogoutHelper {

    private static OperateCenter.OnLogoutFinishedListener logoutListener = new OperateCenter.OnLogoutFinishedListener() {
        @Override
        public void onLogoutFinished(boolean clearState, int result) {}
    };

    public static void logout(OperateCenter.OnLogoutFinishedListener l) {

        if (l != null)
            LogoutHelper.logoutListener = l;

        SdkEnvironment environment = SdkEnvironment.getInstance();
        // The state is read before clearCurrentAccount wipes the user info, because the request
        // below still needs it.
        final String state = environment.getUserInfo().getState();
        // With no saved state, nothing is cleared or sent, and the listener gets false with code
        // 2.
        if (StringUtils.isEmpty(state)) {
            FtnnLog.v("LogoutHelper", "logout, not logging: " + environment.getUserInfo());
            logoutListener.onLogoutFinished(false, 2);
            return;
        }

        // Clearing happens before the request, so the user is logged out locally even when the
        // server call fails. That is why every later outcome reports clearState as true.
        AccountManager.clearCurrentAccount();

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("device", environment.getDeviceJson());
        params.put("state", state);

        // Requesting logout...
        FtnnLog.v("LogoutHelper", "logout normal request");
        client.post("https://m.gameapi.example/openapi/oauth-out.html", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                FtnnLog.v("LogoutHelper", "onSuccess: [ statusCode=" + statusCode + ", response="
                        + response + "]");

                if (response != null) {
                    String code = response.optString("code");
                    String result = response.optString("result");

                    // Logout success
                    if ("100".equals(code)) {
                        if (result.equals("true"))
                            logoutListener.onLogoutFinished(true, 32);
                        else
                            logoutListener.onLogoutFinished(true,
                                    33);

                    } else if ("95".equals(code)) {
                        logoutListener.onLogoutFinished(true, 2);
                    } else {
                        logoutListener.onLogoutFinished(true, 35);
                    }

                } else {
                    logoutListener.onLogoutFinished(true, 35);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                    Throwable e) {
                super.onFailure(statusCode, headers, responseString, e);
                FtnnLog.v("LogoutHelper", "onSuccess: [ statusCode=" + statusCode
                        + ", responseString=" + responseString + "]");

                // A failed request reports -2, still with clearState true, as does the JSON
                // failure variant below.
                logoutListener.onLogoutFinished(true, -2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                    JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                FtnnLog.v("LogoutHelper", "onSuccess: [ statusCode=" + statusCode
                        + ", errorResponse=" + errorResponse + "]");

                logoutListener.onLogoutFinished(true, -2);
            }
        });

    }
}
