/*
 * Hosts the user center fragment from the layout and answers its callbacks. Binding a phone,
 * changing the password and opening the game store each put a CustomWebFragment into the user
 * center's slot, held in the shared webFragment field that onKeyDown reads. After each page load
 * of the bind and password pages, the body is passed to an AccountJsHandler registered as
 * TimeoutCheck, and its expiry callbacks take the page down with a toast. Switching user starts an
 * installed app for a result; onActivityResult then fetches the new account by refresh token and
 * either reports it to the switch listener or relaunches the game.
 */
package cn.m4399.operate.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.List;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.control.accountcenter.AccountJsHandler;
import cn.m4399.operate.control.accountcenter.AccountManager;
import cn.m4399.operate.control.accountcenter.LoginValidator;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.session.ListenerHolder;
import cn.m4399.operate.session.SdkEnvironment;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.operate.ui.fragment.CustomWebListener;
import cn.m4399.operate.ui.fragment.UserCenterFragment;
import cn.m4399.operate.ui.widget.CommonDialog;
import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.ui.widget.MyProgressDialog;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class UserCenterActivity extends FragmentActivity {

    /**
     * Inflated from the layout in onCreate; refreshed after a phone is bound and after a reported
     * user switch.
     */
    private UserCenterFragment userCenterFragment = null;
    /**
     * Web page currently laid over the user center, or null when the user center itself is
     * showing.
     */
    private CustomWebFragment webFragment = null;
    /**
     * Created in onCreate and shown or hidden only through showProgress and hideProgress.
     */
    private MyProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        setContentView(FtnnRes.RLayout("m4399_ope_activity_usercenter"));
        userCenterFragment = (UserCenterFragment) getSupportFragmentManager().findFragmentById(
                FtnnRes.RId("usercenter_fragment"));
        // Set right after inflation so the fragment's actions come back to this activity's
        // handlers.
        userCenterFragment.setListener(userCenterListener);

        // Made up front so it is ready when fetchUserInfo shows it during a switch request.
        progressDialog = MyProgressDialog.create(this,
                FtnnRes.RStringStr("m4399_ope_loading_page"));
    }

    /**
     * Handles the user center's actions. Bind phone and change password follow the same steps:
     * make a web fragment, register a TimeoutCheck handler, put the fragment in the slot, and on
     * each finished page pass the body to the handler and check the URL for success.
     */
    private UserCenterFragment.UserCenterListener userCenterListener = new UserCenterFragment
            .UserCenterListener() {
        @Override
        public void onBindPhoneResult(String url) {
            // A new web fragment is laid over the user center, in its view. Every way back removes
            // it (support-v4 r7 cannot put a fragment from a layout back) and sets webFragment to
            // null, because onKeyDown relies on that field.
            webFragment = new CustomWebFragment();
            webFragment.setTitle(
                    FtnnRes.RStringStr("m4399_ope_usercenter_action_bind_phone"));
            webFragment.setUrl(url);
            // The bind page replaces the user center fragment in its slot; commit is asynchronous,
            // so the fragment attaches after this method returns.
            getSupportFragmentManager().beginTransaction().replace(
                    FtnnRes.RId("usercenter_fragment"), webFragment).commit();
            // Both expiry callbacks remove the current webFragment and clear the field before
            // their toast; they differ only in the message.
            AccountJsHandler webJsHandler = new AccountJsHandler();
            webJsHandler.setListener(new AccountJsHandler.SessionListener() {
                @Override
                public void onSessionExpired(String msg) {
                    getSupportFragmentManager().beginTransaction().remove(
                            webFragment).commit();
                    webFragment = null;
                    Toast.makeText(UserCenterActivity.this, FtnnRes.RStringStr(
                                    "m4399_ope_usercenter_timeout_warning"),
                            Toast.LENGTH_LONG).show();
                }

                @Override
                public void onAccessTokenExpired(String msg) {
                    getSupportFragmentManager().beginTransaction().remove(
                            webFragment).commit();
                    webFragment = null;
                    Toast.makeText(UserCenterActivity.this, FtnnRes.RStringStr(
                                    "m4399_ope_usercenter_access_token_expired"),
                            Toast.LENGTH_LONG).show();
                }
            });
            // Registered as TimeoutCheck so the script run in onPageFinished can reach it.
            webFragment.addJavascriptInterface(webJsHandler, "TimeoutCheck");
            webFragment.setListener(new CustomWebListener() {
                @Override
                public void onCloseWebView(CustomWebFragment customWebFragment) {
                    // Super runs first, then the page is removed and the field cleared, so back
                    // goes to the user center again.
                    super.onCloseWebView(customWebFragment);
                    getSupportFragmentManager().beginTransaction().remove(
                            customWebFragment).commit();
                    webFragment = null;
                }

                @Override
                public void onPageFinished(CustomWebFragment customWebFragment, WebView view,
                        String url) {
                    // Runs on every finished page, before the success check, so the handler sees
                    // each page's body.
                    view.loadUrl(
                            "javascript:window.TimeoutCheck" +
                                    ".checkResponse(document.body.innerHTML);");
                    super.onPageFinished(customWebFragment, view, url);
                    // Success needs "result=success" after the first character of the URL. A URL
                    // ending in "?result=success" passes; one starting with it gives index 0 and
                    // does not.
                    if (url.indexOf("result=success") > 0) {
                        getSupportFragmentManager().beginTransaction().remove(
                                customWebFragment).commit();
                        webFragment = null;
                        // The login is validated again after the page is removed. Success
                        // refreshes the user center with a toast; failure only shows a toast.
                        new LoginValidator().validate(UserCenterActivity.this, true,
                                new LoginValidator.ValidateCallback() {

                                    @Override
                                    public void onValidated(User user) {
                                        Toast.makeText(UserCenterActivity.this,
                                                FtnnRes.RStringStr("m4399_ope_usercenter_action_bind_phone_success"),
                                                Toast.LENGTH_LONG).show();
                                        userCenterFragment.refresh();
                                    }

                                    @Override
                                    public void onValidateFailed(String message) {
                                        Toast.makeText(UserCenterActivity.this,
                                                FtnnRes.RStringStr("m4399_ope_error_unlogin"),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                    }
                }
            });
        }

        @Override
        public void onChangePasswordResult(String url) {
            // Same flow as binding a phone, except the replace uses a fade transition and the
            // listener is set after the transaction is committed.
            webFragment = new CustomWebFragment();
            webFragment.setTitle(
                    FtnnRes.RStringStr("m4399_ope_usercenter_action_change_pwd"));
            webFragment.setUrl(url);
            AccountJsHandler webJsHandler = new AccountJsHandler();
            webJsHandler.setListener(new AccountJsHandler.SessionListener() {
                @Override
                public void onSessionExpired(String message) {
                    getSupportFragmentManager().beginTransaction().remove(
                            webFragment).commit();
                    webFragment = null;
                    Toast.makeText(UserCenterActivity.this, FtnnRes.RStringStr(
                                    "m4399_ope_usercenter_timeout_warning"),
                            Toast.LENGTH_LONG).show();
                }

                @Override
                public void onAccessTokenExpired(String message) {
                    getSupportFragmentManager().beginTransaction().remove(
                            webFragment).commit();
                    webFragment = null;
                    Toast.makeText(UserCenterActivity.this, FtnnRes.RStringStr(
                                    "m4399_ope_usercenter_access_token_expired"),
                            Toast.LENGTH_LONG).show();
                }
            });
            webFragment.addJavascriptInterface(webJsHandler, "TimeoutCheck");
            getSupportFragmentManager().beginTransaction().replace(
                    FtnnRes.RId("usercenter_fragment"), webFragment).setTransition(
                    FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
            webFragment.setListener(new CustomWebListener() {
                @Override
                public void onCloseWebView(CustomWebFragment customWebFragment) {
                    super.onCloseWebView(customWebFragment);
                    getSupportFragmentManager().beginTransaction().remove(
                            customWebFragment).commit();
                    webFragment = null;
                }

                @Override
                public void onPageFinished(CustomWebFragment customWebFragment, WebView view,
                        String url) {
                    view.loadUrl(
                            "javascript:window.TimeoutCheck" +
                                    ".checkResponse(document.body.innerHTML);");
                    super.onPageFinished(customWebFragment, view, url);
                    // Same success rule as for binding: the substring must appear after index 0.
                    if (url.indexOf("result=success") > 0) {
                        getSupportFragmentManager().beginTransaction().remove(
                                customWebFragment).commit();
                        webFragment = null;
                        // Alert user to login again..
                        final CommonDialog dialog = new CommonDialog(UserCenterActivity.this);
                        CommonDialog.DialogParams params = new CommonDialog.DialogParams();
                        params.title = FtnnRes.RStringStr("m4399_ope_warnning");
                        params.message = FtnnRes.RStringStr(
                                "m4399_ope_usercenter_change_pwd_warnning_msg");
                        params.buttons = new String[]{FtnnRes.RStringStr("m4399_ope_confirm")};
                        // Only a right-click listener is given; the left one is null since there
                        // is a single button.
                        dialog.showDialog(params, new CommonDialog.RightClickListener() {
                            @Override
                            public void onRightClick() {
                                dialog.dismiss();
                                logout();
                            }
                        }, null);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                }
            });
        }

        @Override
        public void onLogout() {
            // Asks before logging out: the left button (cancel) just closes the dialog, and the
            // right one (confirm) logs out.
            final CommonDialog dialog = new CommonDialog(UserCenterActivity.this);
            CommonDialog.DialogParams params = new CommonDialog.DialogParams();
            params.title = FtnnRes.RStringStr("m4399_ope_warnning");
            params.message = FtnnRes.RStringStr("m4399_ope_usercenter_logout_warnning_msg");
            params.buttons = new String[]{FtnnRes.RStringStr("m4399_ope_cancel"),
                    FtnnRes.RStringStr("m4399_ope_confirm")};
            dialog.showDialog(params, new CommonDialog.RightClickListener() {
                @Override
                public void onRightClick() {
                    dialog.dismiss();
                    logout();
                }
            }, new CommonDialog.LeftClickListener() {
                @Override
                public void onLeftClick() {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        // Clears the stored account and the user info, finishes this activity, then tells the game
        // through the init listener if one is registered.
        private void logout() {
            AccountManager.clearCurrentAccount();
            SdkEnvironment.getInstance().clearUserInfo();
            UserCenterActivity.this.finish();
            // finish only schedules the close, so the listener call below still runs.
            OperateCenter.OnInitGloabListener initListener = ListenerHolder.getInstance()
                    .getInitListener();
            if (initListener != null) {
                initListener.onUserAccountLogout();
            }
        }

        @Override
        public void onUserInfoClick() {
            // An empty match list means no app can switch accounts, so a warning offering the
            // store is shown instead.
            Intent intent = new Intent("com.m4399.gamecenter.action.SWITCH_USER");
            PackageManager packageManager = getPackageManager();
            List<ResolveInfo> activities = packageManager.queryIntentActivities(intent,
                    PackageManager.GET_INTENT_FILTERS);
            if (activities.size() == 0) {
                showSwitchUserWarning();
            } else {
                // client_id and game_id come from SdkEnvironment's game info, the same values the
                // login app path sends.
                String client_id = SdkEnvironment.getInstance().getGameInfo().getClientId();
                intent.putExtra("client_id", client_id);
                int game_id = SdkEnvironment.getInstance().getGameInfo().getGameId();
                intent.putExtra("game_id", game_id);
                String uid = SdkEnvironment.getInstance().getUserInfo().getUid();
                // The current uid is sent along; onActivityResult compares the returned uid
                // against it.
                intent.putExtra("uid", uid);
                FtnnLog.v("UserCenterActivity", "Will change account, [" + client_id + ", " + game_id + ", " + uid + "]");
                // The result comes back in onActivityResult, which does not check request code 0.
                UserCenterActivity.this.startActivityForResult(intent, 0);
            }
        }

        // Warns that switching needs another app. The right button opens the store URL from
        // SdkEnvironment in a web fragment; the left one just closes the dialog.
        private void showSwitchUserWarning() {
            final CommonDialog dialog = new CommonDialog(UserCenterActivity.this);
            CommonDialog.DialogParams params = new CommonDialog.DialogParams();
            params.title = FtnnRes.RStringStr("m4399_ope_warnning");
            params.message = FtnnRes.RStringStr(
                    "m4399_ope_usercenter_switch_user_warnning_msg");
            params.buttons = new String[]{FtnnRes.RStringStr("m4399_ope_cancel"),
                    FtnnRes.RStringStr("m4399_ope_to_download")};
            dialog.showDialog(params, new CommonDialog.RightClickListener() {
                @Override
                public void onRightClick() {
                    dialog.dismiss();
                    webFragment = new CustomWebFragment();
                    webFragment.setTitle(FtnnRes.RStringStr("m4399_ope_game_store"));
                    webFragment.setUrl(SdkEnvironment.getInstance().getStoreUrl());
                    getSupportFragmentManager().beginTransaction().replace(
                            FtnnRes.RId("usercenter_fragment"), webFragment).commit();
                    // Set after the commit; closing removes the store page and clears the field,
                    // as the other pages do.
                    webFragment.setListener(new CustomWebListener() {
                        @Override
                        public void onCloseWebView(CustomWebFragment customWebFragment) {
                            super.onCloseWebView(customWebFragment);
                            getSupportFragmentManager().beginTransaction().remove(
                                    customWebFragment).commit();
                            webFragment = null;
                        }
                    });
                }
            }, new CommonDialog.LeftClickListener() {
                @Override
                public void onLeftClick() {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling hides any progress and reports failure; a missing result intent or an unknown
        // result code also count as failure.
        if (resultCode == RESULT_CANCELED) { // 用户取消切换
            hideProgress();
            onAccountChangeFailed();
        } else if (resultCode == RESULT_OK) { // 切换成功
            if (data != null) {
                String refresh_token = data.getStringExtra("refresh_token");
                String account_type = data.getStringExtra("account_type");
                // A missing uid extra gives "0"; for example, uid 1024 becomes "1024" and is
                // compared as a string with the current uid.
                String uid = data.getLongExtra("uid", 0) + "";
                FtnnLog.v("UserCenterActivity", "After account changed: [***, " + account_type + ", " + uid + "]");
                // Choosing the account already in use ends here, with no request and no listener
                // call.
                if (uid.equals(SdkEnvironment.getInstance().getUserInfo().getUid())) {
                    FtnnLog.i("UserCenterActivity", "Switch the same account, cancel other action.");
                    return;
                }
                fetchUserInfo(refresh_token, uid, account_type);
            } else {
                onAccountChangeFailed();
            }
        } else { // 切换失败
            onAccountChangeFailed();
        }
    }

    // 获取用户信息
    private void fetchUserInfo(String refresh_token, String uid, final String account_type) {
        // Posts the refresh token and the device description built for the new uid. onStart and
        // onFinish show and hide the progress dialog around the request.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.add("refresh_token", refresh_token);
        params.add("device", SdkEnvironment.getInstance().getDeviceJsonWithUid(uid));
        client.post("https://api.sdkservice.example/openapi/oauth-getInfoByRefresh.html", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        FtnnLog.v("UserCenterActivity", "onSuccess: [ statusCode=" + statusCode + ", response=" + response + "]");
                        String resultCode = response.optString("code");
                        // Code "100" is success. The new UserInfo is stored in SdkEnvironment
                        // before the listener is called, so it is in place by then.
                        if (resultCode.equals("100")) {
                            JSONObject result = response.optJSONObject("result");
                            // The server is set to "0" here, whereas the login path keeps the
                            // current user's server.
                            UserInfo userInfo = new UserInfo(result, "0");
                            userInfo.setAccountType(account_type);
                            SdkEnvironment.getInstance().setUserInfo(userInfo);
                            // 切换完成，告诉监听者
                            OperateCenter.OnSwitchUserAccountListener switchUserAccountListener = ListenerHolder
                                    .getInstance().getSwitchUserAccountListener();
                            // With a switch listener, the game is told and the user center
                            // refreshed. Without one, the game's launch activity is started with
                            // CLEAR_TOP, which closes the activities above it in its task.
                            if (switchUserAccountListener != null) {
                                switchUserAccountListener.onSwitchUserAccountFinished(userInfo.toUser());
                                userCenterFragment.refresh();
                            } else {
                                //返回游戏主Activity
                                Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }

                        } else {
                            // The server's message is shown when there is one; otherwise the
                            // generic switch-failure text is shown.
                            String message = response.optString("message");
                            if (StringUtils.isEmpty(message)) {
                                Toast.makeText(UserCenterActivity.this,
                                        FtnnRes.RStringStr("m4399_ope_switch_user_failed_error_known"),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(UserCenterActivity.this, message,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                          Throwable throwable) {
                        // A failed request only shows the generic toast; setUserInfo is not
                        // called, so the current account stays as it was.
                        FtnnLog.v("UserCenterActivity", "onFailure: [ statusCode=" + statusCode + ", errorResponse=" + responseString + "]");
                        Toast.makeText(UserCenterActivity.this,
                                FtnnRes.RStringStr("m4399_ope_switch_user_failed_error_known"),
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onStart() {
                        showProgress();
                        super.onStart();
                    }

                    @Override
                    public void onFinish() {
                        hideProgress();
                        super.onFinish();
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With a web page up, back goes to it and the event is not passed on. Otherwise the
        // activity finishes and the default handling still runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webFragment != null) {
                webFragment.handleBack();
                return false;
            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void onAccountChangeFailed() {
    }

    /**
     * Guarded so a missing dialog or a repeated call does nothing; hideProgress mirrors this.
     */
    private void showProgress() {
        if (progressDialog != null) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    /**
     * Also called on cancel in onActivityResult, where no dialog may be showing; the isShowing
     * check covers that.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

    }
}
