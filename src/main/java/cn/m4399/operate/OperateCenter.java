package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;

import cn.m4399.operate.control.accountcenter.AccountManager;
import cn.m4399.operate.control.collect.DataCollector;
import cn.m4399.operate.control.b.Initializer;
import cn.m4399.operate.control.popwindow.PopWindowAssistant;
import cn.m4399.operate.control.c.RechargeHelper;
import cn.m4399.operate.control.update.UpdateManager;
import cn.m4399.operate.session.ListenerHolder;
import cn.m4399.operate.session.ResultMessages;
import cn.m4399.operate.session.SdkEnvironment;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import org.json.JSONObject;

/**
 * 运营中心入口
 * 
 */
public class OperateCenter {

    private Context appContext;
    private AccountManager accountCenter;
    private RechargeHelper rechargeCenter;
    private DataCollector dataCollector;
    private Initializer initializer;
    private OperateCenterConfig config;

    /**
     * 单例模式
     */
    private static OperateCenter instance;

    private OperateCenter() {
    }

    /**
     * 释放运营中心占用的资源，并清除单例
     */
    public void destroy() {
        // Any Throwable raised in this teardown is printed and swallowed, so a failed step stops
        // the later ones, including clearing the singleton.
        try {
            if (dataCollector != null)
                dataCollector.finalize();
            PopWindowAssistant.getInstance().destroy();
            UpdateManager.destroy();
            // After this the next getInstance call builds a fresh, unconfigured instance that
            // needs setConfig and init again.
            instance = null;
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 单例实现
     * 
     * @return 唯一静态实例
     */
    public static OperateCenter getInstance() {
        // The lock makes concurrent first calls share one instance; the field is read again
        // outside the lock for the return.
        synchronized (OperateCenter.class) {
            if (instance == null) {
                instance = new OperateCenter();
            }
        }
        return instance;
    }

    public void setConfig(OperateCenterConfig config) {
        this.config = config;
    }

    public OperateCenterConfig getConfig() {
        return config;
    }

    /**
     * 
     * 真正运行OperateCenter之前的初始化必须调用的方法。
     * 调用时，config也必须已经设置。
     * 
     * @param activity 调用方的Activity
     * @param listener 初始化完成的监听器
     */
    public void init(Context activity, OnInitGloabListener listener) {
        FtnnLog.d("OperateCenter", "Before init, OperateCenterConfig: " + config);

        // The init listener is stored before the modules are built, so it is already registered
        // when the initializer starts reporting back.
        ListenerHolder.getInstance().setInitListener(listener);
        // config must be set through setConfig before init; with no config this line throws a
        // NullPointerException before any module is created.
        appContext = config.getAppContext();

        // 初始化sdk配置和环境相关
        SdkEnvironment.getInstance().init(appContext);
        // 对必要模块进行初始化
        initializer = new Initializer(activity);
        // These three fields are non-null only after init; every account and recharge call
        // before that throws a NullPointerException.
        dataCollector = new DataCollector(appContext);
        accountCenter = new AccountManager(appContext);
        rechargeCenter = new RechargeHelper(appContext);
        // 执行初始化工作
        initializer.init(new Initializer.InitCallback() {
            // Runs once the SDK configuration arrives; data collection and recharge receive that
            // configuration before the pop window and update check start.
            @Override
            public void onConfigLoaded(JSONObject sdkConfig) {
                FtnnLog.v("OperateCenter", "OperateCenter, init, onConfigInited: " + sdkConfig);
                // 初始化数据收集
                dataCollector.applyConfig(sdkConfig);
                // 初始化充值相关
                rechargeCenter.init(sdkConfig);
                // 显示活动入口
                PopWindowAssistant.getInstance().showPopWindow();
                // 设置活动入口的配置
                PopWindowAssistant.getInstance().setConfig(sdkConfig);
                // 初始化检查apk更新
                UpdateManager.getInstance(activity).checkUpdateOnInit();
            }

            // Login results are passed straight to the init listener; whether a fast login
            // succeeded comes from the initializer.
            @Override
            public void onLoginFinished(boolean isFastLogined, User user) {
                listener.onInitFinished(isFastLogined, user);
            }
        });
    }

    /**
     * 设置切换账户的监听器
     * 
     */
    public void setSwitchUserAccountListener(OnSwitchUserAccountListener switchUserAccountListener) {
        ListenerHolder.getInstance().setSwitchUserAccountListener(switchUserAccountListener);
    }

    /**
     * 检查版本补丁升级接口 <br>
     * 主动检查apk版本是否需要升级 <br>
     * 
     * @param context 主干程序的Activity上下文
     * @param listener 注册监听器
     */
    public void doCheck(Context context, OnCheckFinishedListener listener) {
        // When auto-upgrade is on, the manual check is skipped and the listener is never called.
        if (SdkEnvironment.getInstance().getGameInfo().isAutoUpgrade()) {
            // 如果默认自动更新，则禁止手动更新
            FtnnLog.i("OperateCenter", "Autoupdae has been adapted, and manual update is forbit.");
        } else {
            // 手动更补丁
            UpdateManager.getInstance(context).checkUpdate(listener);
        }

    }

    /**
     * 下载最新版本 <br>
     * 若需要补丁升级，请先调用doCheck(Context context, OnCheckFinishedListener
     * listener)判断是否需要升级.<br>
     * 
     * @param context 主干程序的Activity上下文
     * @param listener 下载监听器
     */
    public void doDownload(Context context, OnDownloadListener listener) {
        // Per the contract above, call doCheck first; this method itself checks nothing.
        UpdateManager.getInstance(context).download(listener);
    }

    /**
     * 安装新版本 <br>
     * 
     * @param context 主干程序的Activity上下文
     */
    public void doInstall(Context context) {
        UpdateManager.getInstance(context).install();
    }

    /**
     * 登录
     * 
     * @param activity 上下文
     * @param listener 登录接口返回值
     */
    public void login(Context activity, OnLoginFinishedListener listener) {
        accountCenter.login(activity, listener);
        // The cast throws ClassCastException unless the context is an Activity, and it comes after
        // login has already started.
        PopWindowAssistant.getInstance().setPopActivity((Activity) activity);
    }

    /**
     * 切换账号
     * 
     * @param activity 上下文
     * @param listener 登录接口返回值
     */
    public void switchAccount(Context activity, OnLoginFinishedListener listener) {
        // 先登出原来的账号
        logout(null);
        // 再显示登录页面
        accountCenter.login(activity, listener);
        // Same Activity cast as in login; a non-Activity context fails here after the account
        // switch has begun.
        PopWindowAssistant.getInstance().setPopActivity((Activity) activity);
    }

    /**
     * Requires init to have run, since accountCenter is created there.
     */
    public void setServer(String serverId) {
        accountCenter.setServer(serverId);
    }

    /**
     * 登出
     */
    public void logout(OnLogoutFinishedListener listener) {
        accountCenter.logout(listener);
    }

    /**
     * 是否真的退出游戏，判断是否显示退出游戏对话框。
     * 
     * @param activity 上下文
     * @param listener  返回值
     */
    public void shouldQuitGame(Context activity, OnQuitGameListener listener) {
        // The listener receives the player's choice; the decision itself is made inside the
        // account manager.
        accountCenter.showQuitDialog(activity, listener);
    }

    /**
     * 获取当前登录用户
     * 
     * @return 当前登录用户
     */
    public User getCurrentAccount() {
        return accountCenter.getCurrentAccount();
    }

    /**
     * 移除登录过的账号
     * 
     * @param userName 用户名
     * @return 移除结果，true or false
     */
    public boolean removeCacheAccount(String userName) {
        return accountCenter.removeCacheAccount(userName);
    }

    /**
     * 获取登录过的账号
     * 
     * @return 登录过的账号名称数组
     */
    public String[] getCacheAccounts() {
        return accountCenter.getCacheAccounts();
    }

    /**
     * 获取当前登录状态
     * 
     * @return 当前是否登录
     */
    public boolean isLogin() {
        // Static state in AccountManager, so it works even before init.
        return AccountManager.isLogin();
    }

    /**
     * 设置所需充值的虚拟币数 <br>
     * 
     * @param context 主干程序的Activity上下文
     * @param accountNum 所需虚拟币数量
     * @param productID 商品id
     * @param custom 厂商自定义信息
     * @param listener 充值接口返回监听器
     */
    public void recharge(Context context, int accountNum, String productID,
            String custom, OnRechargeFinishedListener listener) {
        // The amount is passed on as its decimal string, for example 60 becomes "60"; there is no
        // range check.
        rechargeCenter.recharge(context, String.valueOf(accountNum), productID,
                custom, listener);
    }

    /**
     * 获取结果信息
     * 
     * @param code 返回码
     * @return 与返回码相对应的结果信息
     */
    public static String getResultMsg(int code) {
        // Codes with no entry fall back to the localized unknown-circumstance string.
        return ResultMessages.messages.get(code,
                FtnnRes.RStringStr("m4399_ope_sdk_unknown_circumstance"));
    }

    /**
     * 是否支持超支充值
     * 
     * @param supportExcess 设置超支充值状态
     */
    public void setSupportExcess(boolean supportExcess) {
        rechargeCenter.setSupportExcess(supportExcess);
    }

    /**
     * 获sdk版本号
     * 
     * @return sdk版本号
     */
    public String getVersion() {
        return SdkEnvironment.getInstance().getSdkVersion();
    }

    /**
     * 初始化结果监听器
     */
    public static interface OnInitGloabListener {
        /**
         * 注意:执行初始化任务后，此为初始化完成的回调。<br>
         * 
         * 此方法在init调用后，会被触发。
         * 
         * @param isFastLogined 是否自动登录成功
         * @param user 自动登录的用户
         */
        void onInitFinished(boolean isFastLogined, User user);

        /**
         * Declared for logout notification; nothing in this class calls it.
         */
        void onUserAccountLogout();
    }

    public static interface OnDownloadListener {
        void onDownloadProgress(long current, long total);

        void onDownloadStart();

        void onDownloadSuccess();

        void onDownloadFail(int code, String msg);
    }

    /**
     * 切换账号监听器
     */
    public static interface OnSwitchUserAccountListener {
        void onSwitchUserAccountFinished(User user);
    }

    /**
     * 检查更新监听器
     */
    public static interface OnCheckFinishedListener {
        void onCheckResponse(UpgradeInfo info);
    }

    /**
     * 登录结果监听器
     */
    public static interface OnLoginFinishedListener {
        /**
         * 用户登录结果
         * 
         * @param success 登录是否成功
         * @param accountCode 登录结果返回码
         * @param user 登录用户
         */
        void onLoginFinished(boolean success, int accountCode, User user);
    }

    /**
     * 登出结果监听器
     */
    public static interface OnLogoutFinishedListener {
        /**
         * 用户登出结果
         * 
         * @param success 登出是否成功
         * @param accountCode 登出结果返回码
         */
        void onLogoutFinished(boolean success, int accountCode);
    }

    /**
     * 充值结果监听器
     * 
     */
    public static interface OnRechargeFinishedListener {
        /**
         * 充值返回结果
         * 
         * @param payResult 充值结果
         * @param accountCode 标识结果
         * @param content 支付内容
         */
        void onRechargeFinished(boolean payResult, int accountCode, String content);
    }

    /**
     * 是否退出游戏
     */
    public static interface OnQuitGameListener {
        void onQuitGame(boolean isQuitGame);
    }

}
