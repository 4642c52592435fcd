/*
 * Entry point for account actions: login and logout are handed to LoginHelper and LogoutHelper,
 * while the process-wide login flag lives here in a static field. Every change of that flag goes
 * through setLogin, which also posts to a main-thread handler to show or hide the assistant pop
 * window. Cached account names come from the AccountStore singleton and the current user from the
 * SdkEnvironment singleton, so all instances see the same data.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.control.popwindow.PopWindowAssistant;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.session.AccountStore;
import cn.m4399.operate.session.SdkEnvironment;
import cn.m4399.operate.ui.widget.QuitDialog;
import cn.m4399.recharge.utils.common.FtnnLog;

public class AccountManager {

    private SdkEnvironment userStore = SdkEnvironment.getInstance();

    private LoginHelper loginHelper = new LoginHelper();

    private AccountStore cacheStore;

    private static boolean loginState = false;

    /**
     * Bound to the main looper, so the assistant window is shown or hidden on the UI thread from
     * whatever thread calls setLogin. Message 0 shows it, 1 hides it, and other values are
     * ignored.
     */
    private static Handler uiHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    FtnnLog.v("AccountManager", "** handleMessage SHOW_ASSIS");
                    PopWindowAssistant.getInstance().showPopWindow();
                    break;
                case 1:
                    FtnnLog.v("AccountManager", "** handleMessage HIDE_ASSIS");
                    PopWindowAssistant.getInstance().dismissAssistWindow();
                    break;
            }
            return false;
        }
    });

    public AccountManager(Context ctx) {

        // init binds the shared store to the given context; the returned store is kept for account
        // removal.
        cacheStore = AccountStore.getInstance().init(ctx);
    }

    /**
     * 登录接口 Context ctx Android上下文，SDK需要根据上下文处理相关业务 OnLoginFinishedListener l
     * 回调监听，根据逻辑调用将结果返回接入CP
     */
    public void login(Context ctx, OperateCenter.OnLoginFinishedListener l) {

        loginHelper.login(ctx, l);
    }

    /**
     * 注销接口 OnLogoutFinishedListener l 回调监听，将注销账户的结果返回接入CP
     */
    public void logout(OperateCenter.OnLogoutFinishedListener l) {

        LogoutHelper.logout(l);

    }

    /**
     * 弹出退出游戏对话框
     * 
     * @param ctx 上下文
     * @param l 监听器
     */
    public void showQuitDialog(Context ctx, OperateCenter.OnQuitGameListener l) {

        QuitDialog pop = new QuitDialog(ctx);
        pop.showQuitDialog(l);
        pop.show();
    }

    /**
     * 判断当前的账户是否处于登录状态
     * 
     * @return true 处于登录状态; false 处于未登录（或登出）状态
     */
    public static boolean isLogin() {

        return loginState;
    }

    /**
     * A true value always posts a show message, even when already logged in, while false posts a
     * hide message only on a change. For example, true then false then false posts one hide, and
     * true then true posts two shows.
     */
    static void setLogin(boolean b) {

        FtnnLog.i("AccountManager", "setLogin : " + b);
        // 消息 0 显示助手，1 隐藏助手
        if (b) {
            loginState = b;
            uiHandler.sendEmptyMessage(0);
        } else {
            if (b != loginState)
                uiHandler.sendEmptyMessage(1);
            loginState = b;
        }
    }

    /**
     * 设置服务器选择信息
     */
    public void setServer(String s) {

        userStore.setServer(s);
        FtnnLog.v("AccountManager", "After server set, UserInfo: " + userStore.getUserInfo());

    }

    /**
     * @param account 需要删除的账户名
     * @return 是否删除账户本地存储信息成功
     */
    public boolean removeCacheAccount(String account) {

        FtnnLog.v("AccountManager", "After account: " + account + "removed, account list: "
                + cacheStore.getRawAccounts());
        return cacheStore.removeAccount(account);

    }

    /**
     * 获取缓存的所有账户列表
     */
    public String[] getCacheAccounts() {
        return AccountStore.getInstance().getAccounts();
    }

    /**
     * 清除当前账户信息。用于自主登出当前账户
     */
    public static void clearCurrentAccount() {

        // Clears the shared user info and then drops the login flag, which hides the assistant if
        // the user was logged in. LogoutHelper calls this before it sends its server request.
        SdkEnvironment.getInstance().clearUserInfo();
        setLogin(false);
        FtnnLog.v("AccountManager",
                "After clean current account, UserInfo: "
                        + SdkEnvironment.getInstance().getUserInfo());
    }

    /**
     * 获取当前账户信息
     * 
     * @return 账户信息
     */
    public User getCurrentAccount() {

        // Builds a fresh User from the uid, name, nick and state of the shared user info on each
        // call.
        UserInfo info = userStore.getUserInfo();
        return new User(info.getUid(), info.getName(), info.getNick(), info.getState());

    }

}
