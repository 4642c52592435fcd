/*
 * Runs a login either through an installed app that answers the OAUTH intent action or, when none
 * is installed, through a web login page in a CustomWebFragment. The app path returns a refresh
 * token, uid and account type in onActivityResult, and fetchUserInfo exchanges them for user data
 * over HTTP. Cancels, failures and the app path's results go through onLoginFinished, which
 * reports to LoginHelper and finishes the activity. On the web path, the callback page's body is
 * handed to a JavaScript interface and the activity finishes itself.
 */
package cn.m4399.operate.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;

import java.util.List;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.control.accountcenter.LoginHelper;
import cn.m4399.operate.control.accountcenter.LoginUrlHandler;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.session.SdkEnvironment;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.operate.ui.fragment.CustomWebListener;
import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.ui.widget.MyProgressDialog;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import org.apache.http.Header;
import org.json.JSONObject;

public class LoginActivity extends FragmentActivity {

    private String loginUrl;
    private MyProgressDialog progressDialog;

    private CustomWebFragment webFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        // requestWindowFeature has to run before setContentView, which only the web branch below
        // calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = new Intent("com.m4399.gamecenter.action.OAUTH");
        PackageManager packageManager = getPackageManager();
        // An empty list means no installed app can take the login, so the web page is used;
        // otherwise that app is started for a result.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);

        if (activities.size() == 0) { // OAuth2.0登录
            FtnnLog.i("LoginActivity", "OAuth2 Login...");
            setContentView(FtnnRes.RLayout("m4399_ope_activity_login"));
            loginUrl = getIntent().getStringExtra("login_url");
            /// 初始化WebView
            initLoginWebView();
        } else { // 单点登录
            FtnnLog.i("LoginActivity", "SSO Login...");
            FtnnLog.d("LoginActivity", "CLIENT_ID:" + SdkEnvironment.getInstance().getGameInfo().getClientId());
            intent.putExtra("client_id", SdkEnvironment.getInstance().getGameInfo()
                    .getClientId());
            intent.putExtra("game_id", SdkEnvironment.getInstance().getGameInfo()
                    .getGameId());
            // onActivityResult does not check this request code; it treats any result as the
            // login's.
            startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancel, a missing result intent and any other result code all report failure with result
        // code 18.
        if (resultCode == RESULT_CANCELED) { // 用户取消单点登录
            onLoginFinished(false, 18, null);
        } else if (resultCode == RESULT_OK) { // 单点登录成功
            FtnnLog.d("LoginActivity", "RESULT_CODE:RESULT_OK");
            if (data != null) {
                FtnnLog.d("LoginActivity", "REFRESH_TOKEN:"
                        + (data.getStringExtra("refresh_token") == null ? "null" : "***"));
                FtnnLog.d("LoginActivity", "ACCOUNT_TYPE:" + data.getStringExtra("account_type"));

                String refresh_token = data.getStringExtra("refresh_token");
                String account_type = data.getStringExtra("account_type");
                // A missing uid extra becomes "0"; for example, uid 1024 is sent as "1024".
                fetchUserInfo(refresh_token, data.getLongExtra("uid", 0) + "", account_type);
            } else {
                FtnnLog.d("LoginActivity", "RESULT_DATA:NULL");
                onLoginFinished(false, 18, null);
            }
        } else { // 其它
            FtnnLog.d("LoginActivity", "RESULT_CODE:OTHER");
            onLoginFinished(false, 18, null);
        }
    }

    // 获取用户信息
    private void fetchUserInfo(String refresh_token, String uid, final String account_type) {
        // The window is hidden while the request runs, so only the progress dialog shows; every
        // branch of the handler then finishes the activity.
        setVisible(false);
        progressDialog = MyProgressDialog.create(this,
                FtnnRes.RStringStr("m4399_ope_loading_page"));
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.add("refresh_token", refresh_token);
        String device = SdkEnvironment.getInstance().getDeviceJsonWithUid(uid);
        params.add("device", device);
        FtnnLog.v("LoginActivity", "SSO LOGIN GETINFO PARAMS: device=" + device);
        FtnnLog.v("LoginActivity",
                "SSO LOGIN GETINFO URL: https://api.sdkservice.example/openapi/oauth-getInfoByRefresh.html");
        client.post("https://api.sdkservice.example/openapi/oauth-getInfoByRefresh.html", params,
                new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                FtnnLog.d("LoginActivity", "SSO LOGIN SUCCESS RESULT: " + response);
                String resultCode = response.optString("code");
                // Only code "100" counts as success; any other code, including a missing one,
                // reports 17.
                if (resultCode.equals("100")) {
                    JSONObject result = response.optJSONObject("result");
                    // The new UserInfo keeps the server of the user info SdkEnvironment already
                    // holds.
                    UserInfo userInfo = new UserInfo(result, SdkEnvironment.getInstance()
                            .getUserInfo().getServer());
                    userInfo.setAccountType(account_type);
                    // 登录完成，告诉监听者
                    onLoginFinished(true, 16, userInfo);
                } else {
                    onLoginFinished(false, 17, null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                    Throwable throwable) {
                FtnnLog.d("LoginActivity", "SSO LOGIN FAILURE RESULT: " + responseString);
                // 登录完成
                onLoginFinished(false, 17, null);
            }

            // onStart and onFinish bracket the request, so the dialog is shown and hidden once per
            // call.
            @Override
            public void onStart() {
                progressDialog.showDialog();
                super.onStart();
            }

            @Override
            public void onFinish() {
                progressDialog.hideDialog();
                super.onFinish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same back handling as a plain web page: the fragment gets the key, and since super is
        // not called the activity is not closed here.
        if (keyCode == KeyEvent.KEYCODE_BACK && webFragment != null) {
            webFragment.handleBack();
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called whether or not fetchUserInfo ever created a dialog.
        MyProgressDialog.destroy();
    }

    private void initLoginWebView() {
        // The fragment comes from the layout set in onCreate, so this must run after
        // setContentView. webViewListener is already set because field initializers run in the
        // constructor.
        webFragment = (CustomWebFragment) getSupportFragmentManager().findFragmentById(
                FtnnRes.RId("login_webview"));
        webFragment.setTitle(FtnnRes.RStringStr("m4399_ope_login_title"));
        webFragment.setCloseText(FtnnRes.RStringStr("m4399_ope_back"));
        // Pages in the fragment can reach the LoginUrlHandler under the name LoginNativeInterface,
        // which the callback handling below relies on.
        webFragment.addJavascriptInterface(new LoginUrlHandler(), "LoginNativeInterface");
        webFragment.setListener(webViewListener);
        webFragment.loadUrl(loginUrl);
    }

    /**
     * Hides the window when the callback page starts loading and passes that page's body to the
     * JavaScript interface when it finishes. Closing the page counts as a cancelled login.
     */
    private CustomWebListener webViewListener = new CustomWebListener() {
        @Override
        public void onPageStarted(CustomWebFragment customWebFragment, WebView view, String url,
                Bitmap favicon) {
            // Hiding here keeps the callback page's raw content out of view.
            if (url.startsWith("http://api.sdkservice.example/openapi/oauth-callback.html")) {
                customWebFragment.getActivity().setVisible(false);
            }
            super.onPageStarted(customWebFragment, view, url, favicon);
        }

        @Override
        public void onPageFinished(CustomWebFragment customWebFragment, WebView view, String url) {
            if (url.startsWith("http://api.sdkservice.example/openapi/oauth-callback.html")) {
                FtnnLog.d("LoginActivity", "onPageFinished:Finish URL=" + url);
                // The body goes to parseLoginResponse on the interface added in initLoginWebView.
                // The activity then finishes without onLoginFinished, so reporting the result on
                // this path rests with that handler.
                view.loadUrl("javascript:window.LoginNativeInterface.parseLoginResponse" +
                        "(document.body" +
                        ".innerHTML);");
                LoginActivity.this.finish();
            }
            super.onPageFinished(customWebFragment, view, url);
        }

        @Override
        public void onCloseWebView(CustomWebFragment customWebFragment) {
            // Super is not called; closing the page reports a cancelled login with result code 18.
            onLoginFinished(false, 18, null);
        }
    };

    /**
     * Single exit for login outcomes: LoginHelper is told first, then the activity finishes.
     */
    private void onLoginFinished(boolean isLoginSucceed, int result, UserInfo userInfo) {
        LoginHelper.onLoginFinished(isLoginSucceed, result, userInfo);
        finish();
    }

}
