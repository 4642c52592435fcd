/*
 * Receives the web login page's JSON answer through JavaScript and turns it into a LoginHelper
 * result. Code "100" builds a UserInfo from the "result" object, keeping the current server and
 * adding the account type; any other code reports failure 17.
 */
package cn.m4399.operate.control.accountcenter;

import android.webkit.JavascriptInterface;

import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.session.SdkEnvironment;
import cn.m4399.recharge.utils.common.FtnnLog;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUrlHandler {

    protected static final String TAG = "LoginUrlHandler";

    @JavascriptInterface
    public void parseLoginResponse(String response) {
        FtnnLog.v(TAG, "parseLoginResponse: " + response);

        if (response != null) {
            JSONObject json = null;
            // Text that is not JSON is only printed, and then no result is reported, so the login
            // listener is not called at all.
            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (json != null) {
                if (json != null && json.optString("code").equals("100")) {
                    UserInfo info = new UserInfo(json.optJSONObject("result"),
                            SdkEnvironment.getInstance().getUserInfo().getServer());
                    info.setAccountType(json.optJSONObject("result").optString(
                            "account_type"));

                    onLoginFinished(true, 16, info);
                } else {
                    // null is enough here because LoginHelper's failure branch never reads the
                    // user info.
                    onLoginFinished(false, 17, null);
                }
            }
        }
    }

    private void onLoginFinished(boolean success, int result, UserInfo userInfo) {
        LoginHelper.onLoginFinished(success, result, userInfo);
    }
}
