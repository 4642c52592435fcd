/*
 * Runs a login in two steps: LoginValidator first checks the saved session on the server, and only
 * when that check fails with a login address is LoginActivity opened for a web login. The result
 * of either path reaches the caller's listener. The listener is kept in a static field so that the
 * static onLoginFinished, called once the web page answers, can still report to it.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;
import android.content.Intent;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.session.AccountStore;
import cn.m4399.operate.session.SdkEnvironment;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.recharge.utils.common.FtnnLog;

public class LoginHelper {

    private LoginValidator validator = new LoginValidator();
    /**
     * No-op default. A null listener passed to login keeps whichever listener was set before.
     */
    private static OperateCenter.OnLoginFinishedListener loginListener = new OperateCenter.OnLoginFinishedListener() {
        @Override
        public void onLoginFinished(boolean success, int result, User user) {

        }
    };

    public void login(final Context context, OperateCenter.OnLoginFinishedListener l) {

        if (l != null)
            LoginHelper.loginListener = l;

        // false asks for a full login rather than a check only, so a failed check may hand back a
        // login URL.
        validator.validate(context, false, new LoginValidator.ValidateCallback() {

            @Override
            public void onValidated(User user) {

                loginListener.onLoginFinished(true, 16, user);
                AccountManager.setLogin(true);
            }

            @Override
            public void onValidateFailed(String url) {

                // A URL means the saved session cannot be reused and the user must log in on the
                // web page. A null URL reports failure code 19 with an empty User.
                if (url != null)
                    startOauth2Login(context, url);
                else
                    loginListener.onLoginFinished(false, 19,
                            new User());

            }
        });

    }

    private void startOauth2Login(Context context, String url) {

        FtnnLog.v("LoginHelper", "oauth2Login: " + url);
        Intent loginIntent = new Intent(context, LoginActivity.class);
        loginIntent.putExtra("login_url", url);
        context.startActivity(loginIntent);
    }

    /**
     * On success the user info is stored, its name is added to the cached accounts and the login
     * flag is set before the listener sees code 16. On failure userInfo is never read and the
     * given code passes through.
     */
    public static void onLoginFinished(boolean success, int result, UserInfo userInfo) {

        if (success) {
            SdkEnvironment.getInstance().setUserInfo(userInfo);
            AccountStore.getInstance().addAccount(userInfo.getName());
            AccountManager.setLogin(true);
            loginListener.onLoginFinished(success, 16, new User(
                    userInfo.getUid(), userInfo.getName(), userInfo.getNick(), userInfo.getState()));
        } else {
            loginListener.onLoginFinished(false, result, new User());
        }

    }

}
