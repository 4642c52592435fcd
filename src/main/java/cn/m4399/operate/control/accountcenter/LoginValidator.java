/*
 * Decides whether the saved session is still usable by posting it to the server, and reports
 * through a ValidateCallback either a User or a failure that may carry a login URL. validate picks
 * the path: with no saved uid or state it fails at once in check-only mode, or otherwise asks the
 * server for a login address; with saved data it asks the server to confirm them. Server replies
 * go through handleServerResponse and failed requests through fallbackOrFail. Every outcome sets
 * AccountManager's login flag, except the immediate check-only failure.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;

import cn.m4399.operate.User;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.session.AccountStore;
import cn.m4399.operate.session.SdkEnvironment;
import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.ui.widget.MyProgressDialog;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class LoginValidator {

    private SdkEnvironment userStore;
    private MyProgressDialog progressDialog;
    /**
     * True when no session was saved, so the request is expected to yield a login address and the
     * progress dialog says so.
     */
    boolean fetchingLoginUrl;
    /**
     * Check-only mode: failures never hand back a URL, and a failed request may fall back to the
     * saved info.
     */
    private boolean valOnly;
    private Context context;

    /**
     * No-op default. A null callback passed to validate keeps the callback from the previous call.
     */
    private ValidateCallback callback = new ValidateCallback() {

        @Override
        public void onValidated(User user) {}

        @Override
        public void onValidateFailed(String url) {}
    };

    public LoginValidator() {

        userStore = SdkEnvironment.getInstance();
    }

    public void validate(final Context ctx, boolean onlyValidate, ValidateCallback callback) {

        context = ctx;
        // A new dialog is made on each call; the request's onStart shows it and onFinish hides it.
        progressDialog = MyProgressDialog.create(context, FtnnRes.RStringStr("m4399_ope_checking_login_state"));
        valOnly = onlyValidate;
        if (callback != null)
            this.callback = callback;

        UserInfo info = SdkEnvironment.getInstance().getUserInfo();
        FtnnLog.v("LoginValidator", "validate: to validate info: [ mValOnly: " + valOnly
                + ", info: " + info + "]");
        // Both uid and state must be non-empty to count as a saved session. For example, a saved
        // state with an empty uid still takes the login-address path when not in check-only mode.
        if (StringUtils.isEmpty(info.getUid()) || StringUtils.isEmpty(info.getState())) {
            if (valOnly) {
                this.callback.onValidateFailed(null);
            } else {
                fetchingLoginUrl = true;
                validateOnServer();
            }
        } else {
            fetchingLoginUrl = false;
            validateOnServer();
        }
    }

    /**
     * 验证保存用户信息的有效性
     * */
    private void validateOnServer() {

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        // The device data, the saved state and code, and all cached account names go to the server
        // in one request.
        params.put("device", SdkEnvironment.getInstance().getDeviceJson());
        params.put("state", userStore.getUserInfo().getState());
        params.put("code", userStore.getUserInfo().getCode());
        params.put("usernames", AccountStore.getInstance().getRawAccounts());
        params.put("topbar", "true");
        FtnnLog.v("LoginValidator", "validateOnServer: {https://m.gameapi.example/openapi/oauth.html}");

        client.post("https://m.gameapi.example/openapi/oauth.html", params, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {

                super.onStart();

                if (fetchingLoginUrl)
                    progressDialog.setMessage(FtnnRes.RStringStr("m4399_ope_fetching_login_url"));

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

                FtnnLog.v("LoginValidator", "validateOnServer, onSuccess: [ statusCode="
                        + statusCode + "]");

                handleServerResponse(response);

            }

            @Override
            public void onFailure(final int statusCode, Header[] headers, final Throwable e,
                    final JSONObject errorResponse) {

                super.onFailure(statusCode, headers, e, errorResponse);
                FtnnLog.v("LoginValidator", "validateOnServer, onFailure: [ statusCode="
                        + statusCode + ", response=" + errorResponse + "]");

                fallbackOrFail();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                    Throwable e) {

                super.onFailure(statusCode, headers, responseString, e);
                FtnnLog.v("LoginValidator", "validateOnServer, onFailure: [ statusCode="
                        + statusCode + ", responseString=" + responseString + "]");

                fallbackOrFail();
            }
        });
    }

    private void handleServerResponse(JSONObject response) {

        if (response != null) {
            String code = response.optString("code");
            JSONObject result = response.optJSONObject("result");
            // Success needs code "100" and a result object. The new info takes uid, name, nick,
            // phone, avatar and token from the server, but keeps the saved code, server and
            // account type, and keeps the saved state unless the server sends one. A null nick,
            // bindedphone or username becomes an empty string.
            if (code.equals("100") && result != null) {
                String state = userStore.getUserInfo().getState();
                if (!result.isNull("state")) {
                    state = result.optString("state");
                }
                String storedCode = userStore.getUserInfo().getCode();
                String nick = result.isNull("nick") ? ""
                        : result.optString("nick");
                String uid = result.optString("uid");
                String mobile = result.isNull("bindedphone") ? ""
                        : result.optString("bindedphone");
                String userName = result.isNull("username") ? ""
                        : result.optString("username");
                String server = userStore.getUserInfo().getServer();
                String avatar_middle = result.optString("avatar_middle");
                String access_token = result.optString("access_token");
                String account_type = userStore.getUserInfo().getAccountType();

                UserInfo info = new UserInfo(state, storedCode, userName, nick, uid, mobile, server,
                        avatar_middle, access_token, account_type);
                onValidSuccess(info);
            } else if (code.equals("99")
                    || code.equals("98")) {
                // For codes "99" and "98" the result text is passed on as the login address; any
                // other code fails without one.
                onValidFailure(response.optString("result"));
            } else {
                onValidFailure(null);
            }

        } else {
            // A success callback with no JSON body is handled like a failed request.
            fallbackOrFail();
        }

    }

    private void useStoredInfo() {
        UserInfo info = userStore.getUserInfo();
        onValidSuccess(info);
    }

    private void onValidSuccess(UserInfo info) {
        AccountManager.setLogin(true);
        SdkEnvironment.getInstance().setUserInfo(info);
        callback.onValidated(new User(info.getUid(), info.getName(), info.getNick(), info.getState()));
    }

    /**
     * The flag is set false first. In check-only mode the URL is dropped, so the caller learns
     * only that validation failed.
     */
    private void onValidFailure(String url) {
        AccountManager.setLogin(false);
        if (!valOnly) {
            callback.onValidateFailed(url);
        } else {
            callback.onValidateFailed(null);
        }
    }

    /**
     * A failed request counts as success with the saved info only in check-only mode with both a
     * saved state and code. For example, a full login with saved data still fails with a null URL.
     */
    private void fallbackOrFail() {
        if (valOnly && !StringUtils.isEmpty(userStore.getUserInfo().getState())
                && !StringUtils.isEmpty(userStore.getUserInfo().getCode())) {
            useStoredInfo();
        } else {
            AccountManager.setLogin(false);
            callback.onValidateFailed(null);
        }
    }

    /**
     * 验证结果回调。
     */
    public interface ValidateCallback {
        /**
         * 验证成功时。
         * 
         * @param result 验证成功返回的用户信息
         */
        void onValidated(User result);

        /**
         * 验证失败时。
         * 
         * @param url 失败原因。<br>
         *            url不为空：自动验证不通过，需打开该登录地址登录。<br>
         *            url为空：未登录或网络异常。
         */
        void onValidateFailed(String url);
    }
}
