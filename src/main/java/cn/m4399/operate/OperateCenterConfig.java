/*
 * Holds the settings the operate center reads at startup and builds them through the nested
 * Builder. The Builder constructor fills in defaults, hands the Activity to PopWindowAssistant and
 * keeps only the application context. The chained setters then override single values, and build()
 * copies every field into a new config. OperateCenter.init reads getAppContext from the config
 * passed to setConfig, so a config must be built and set before init runs. The class itself has
 * only getters, so its values stay fixed once it is built.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import cn.m4399.operate.control.popwindow.PopWindowAssistant;
import cn.m4399.recharge.utils.common.FtnnLog;

/**
 * 整个运营中心的配置信息
 * 
 */
public class OperateCenterConfig {

    /**
     * These flags and the two window choices are copied from the Builder. testRecharge,
     * popLogoStyle and popWinPosition are left out of toString.
     */
    private boolean testRecharge;
    private boolean debugEnabled;
    private boolean supportExcess;
    private PopLogoStyle popLogoStyle;
    private PopWinPosition popWinPosition;

    /**
     * appContext is the application context taken from the Builder's Activity, not the Activity
     * itself. orientation holds one of the four ActivityInfo values that setOrientation accepts,
     * and is landscape (0) by default.
     */
    private Context appContext;
    private String gameKey;
    private String gameChannel;
    private String gameName;
    private int orientation;

    /**
     * 是否处于调试状态
     * 
     * @return 是否为调试状态
     */
    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * 测试充值
     */
    public boolean isTestRecharge() {
        return testRecharge;
    }

    /**
     * sdk运行的环境paras
     * 
     * @return sdk运行环境参数
     */
    public Context getAppContext() {
        return appContext;
    }

    /**
     * Copies each Builder field one to one, so a config reflects the Builder only as it stood when
     * build() was called. Setter calls made afterwards on the same Builder affect only configs
     * built later.
     */
    public OperateCenterConfig(Builder builder) {
        appContext = builder.appContext;
        testRecharge = builder.testRecharge;
        debugEnabled = builder.debugEnabled;
        orientation = builder.orientation;
        supportExcess = builder.supportExcess;
        gameKey = builder.gameKey;
        gameName = builder.gameName;
        gameChannel = builder.gameChannel;
        popLogoStyle = builder.popLogoStyle;
        popWinPosition = builder.popWinPosition;
    }

    /**
     * 获取当前屏幕方向
     * 
     * @return 屏幕方向
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * 充值是否支持超支
     * 
     * @return 充值是否支持超支
     */
    public boolean isSupporExcess() {
        return supportExcess;
    }

    /**
     * 获取弹窗位置
     * 
     * @return 弹窗位置
     */
    public PopWinPosition getPopWinPosition() {
        return popWinPosition;
    }

    /**
     * 获取弹窗中icon的样式
     * 
     * @return  PopIcon样式
     */
    public int getPopLogoStyle() {
        FtnnLog.d("OperateCenterConfig", "getPopLogoStyle " + popLogoStyle);
        // Turns the enum into a style index from 0 to 3 in declaration order; for example,
        // POPLOGOSTYLE_THREE gives 2. The Builder defaults this field to POPLOGOSTYLE_ONE, so a
        // Builder whose style was never set yields 0.
        switch (this.popLogoStyle) {
            case POPLOGOSTYLE_ONE:
                return 0;
            case POPLOGOSTYLE_TWO:
                return 1;
            case POPLOGOSTYLE_THREE:
                return 2;
            case POPLOGOSTYLE_FOUR:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * 游戏key。
     * 
     * @return 游戏key
     */
    public String getGameKey() {
        return gameKey;
    }

    /**
     * 获取游戏名称
     * 
     * @return 游戏名称
     */
    public String getGameName() {
        return gameName;
    }

    /**
     * 获取渠道名
     * 
     * @return 渠道名
     */
    public String getGameChannel() {
        return gameChannel;
    }

    @Override
    public String toString() {
        // OperateCenter.init logs this string before initialising. It lists the debug flag,
        // orientation, excess flag and the three game strings.
        StringBuilder builder = new StringBuilder()//
                .append("OperateCenterConfig: {, debug: ")//
                .append(debugEnabled)//
                .append(", orientation: ").append(orientation)//
                .append(", supportExcess: ").append(supportExcess)//
                .append(", game key: ").append(gameKey)//
                .append(", game name: ").append(gameName)//
                .append(", game channel: ").append(gameChannel)//
                .append("}");
        return builder.toString();
    }

    /**
     * 悬浮窗的位置
     */
    public static enum PopWinPosition {
        POS_LEFT, POS_BOTTOM, POS_RIGHT, POS_TOP
    }

    /**
     * 悬浮窗内部icon的样式
     */
    public static enum PopLogoStyle {
        POPLOGOSTYLE_ONE, POPLOGOSTYLE_TWO, POPLOGOSTYLE_THREE, POPLOGOSTYLE_FOUR
    }

    /**
     * 屏幕为纵向
     */
    public static final int SCREEN_ORIENTATION_PORTRAIT = 1;
    /**
     * 屏幕为横向
     */
    public static final int SCREEN_ORIENTATION_LANDSCAPE = 0;

    /**
     * OperateCenterConfig的Builder
     * 
     * 采用builder模式创建config为链式调用
     */
    public static class Builder {
        /**
         * These fields are package-private so the OperateCenterConfig constructor can read them
         * directly. They start with the values applyDefaults sets, and each setter overwrites
         * exactly one of them.
         */
        boolean testRecharge, debugEnabled, supportExcess;
        int orientation;

        Context appContext;
        String gameKey, gameName, gameChannel;
        PopLogoStyle popLogoStyle;
        PopWinPosition popWinPosition;

        /**
         * 是否debug调试状态
         * 
         * @param debug 是否debug调试状态
         * @return Builder
         */
        public Builder setDebugEnabled(boolean debug) {
            debugEnabled = debug;
            return this;
        }

        /**
         * 是否测试运行状态
         * 
         * @param test 是否测试运行状态
         * @return Builder
         */
        public Builder setTestRecharge(boolean test) {
            testRecharge = test;
            return this;
        }

        /**
         * 设置游戏屏幕的横竖屏，默认为横向
         * 
         * @param orientation 横竖屏方向
         * @return Builder
         */
        public Builder setOrientation(int orientation) {
            // Any other value is silently ignored and the previous or default value is kept.
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                // The accepted values are the ActivityInfo constants 0 (landscape), 1 (portrait),
                // 6 (sensor landscape) and 7 (sensor portrait). The first two equal this class's
                // SCREEN_ORIENTATION_LANDSCAPE and SCREEN_ORIENTATION_PORTRAIT, so either set of
                // names works. Passing 4, for example, leaves the field at its earlier value.
                this.orientation = orientation;
            }
            return this;
        }

        /**
         * 设置充值是否支持超支，默认不支持超支
         * 
         * @param supportExcess 充值是否支持超支
         * @return Builder
         */
        public Builder setSupportExcess(boolean supportExcess) {
            this.supportExcess = supportExcess;
            return this;
        }

        /**
         * 设置浮动窗体icon样式，默认使用样式0
         * 
         * @param popLogoStyle 浮动窗体icon样式
         * @return Builder
         */
        public Builder setPopLogoStyle(PopLogoStyle popLogoStyle) {
            this.popLogoStyle = popLogoStyle;
            return this;
        }

        /**
         * 设置游戏key
         * 
         * @param key 游戏key
         * @return Builder
         */
        public Builder setGameKey(String key) {
            gameKey = key;
            return this;
        }

        /**
         * 设置游戏体内浮动窗体位置
         * 
         * @param popWinPosition 设置游戏体内浮动窗体位置
         * @return Builder
         */
        public Builder setPopWinPosition(PopWinPosition popWinPosition) {
            this.popWinPosition = popWinPosition;
            return this;
        }

        /**
         * 设置游戏名称
         * 
         * @param gameName 游戏名称
         * @return Builder
         */
        public Builder setGameName(String gameName) {
            this.gameName = gameName;
            return this;
        }

        /**
         * 设置渠道名
         * 
         * @param channel 渠道名
         * @return Builder
         */
        public Builder setGameChannel(String channel) {
            this.gameChannel = channel;
            return this;
        }

        /**
         * 构造器
         * @param appContext 调用方的Activity
         */
        public Builder(Context appContext) {

            // 设置默认参数
            applyDefaults();

            // 为popwindow:
            PopWindowAssistant.getInstance().setPopActivity((Activity) appContext);

            // 只保存applicationContext，避免持有activity
            this.appContext = appContext.getApplicationContext();
        }

        /**
         * Each call makes a new config from the current field values, so one Builder can produce
         * several configs. The result must still be passed to OperateCenter.setConfig before
         * OperateCenter.init, which reads its application context.
         */
        public OperateCenterConfig build() {
            return new OperateCenterConfig(this);
        }

        /**
         * Runs first in the Builder constructor, before the Activity goes to PopWindowAssistant
         * and the application context is kept, so any setter called later overrides these
         * defaults. The constructor casts its argument to Activity, so it must be given an
         * Activity.
         */
        private void applyDefaults() {
            debugEnabled = false;
            testRecharge = false;
            orientation = OperateCenterConfig.SCREEN_ORIENTATION_LANDSCAPE;
            supportExcess = false;

            gameKey = "GAME_KEY_PLACEHOLDER";
            gameName = "测试游戏";
            gameChannel = "示例平台";

            popLogoStyle = PopLogoStyle.POPLOGOSTYLE_ONE;
            popWinPosition = PopWinPosition.POS_LEFT;
        }
    }
}
