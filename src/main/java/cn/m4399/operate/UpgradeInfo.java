/*
 * Carries the result of an update check to OnCheckFinishedListener.onCheckResponse. It holds a
 * result code from the APK_CHECK constants with its message and, when package details are known,
 * the type, versions, sizes and two flags. The two-argument constructor covers results without
 * package details; the full constructor chains to it and then fills in the rest. Instances have
 * only getters, so they are read-only once built.
 */
package cn.m4399.operate;

/**
 * 升级信息
 */
public final class UpgradeInfo {

    // 无更新
    public static final int APK_CHECK_NO_UPDATE = 0;
    // 有更新
    public static final int APK_CHECK_NEED_UPDATE = 1;
    // 参数错误
    public static final int APK_CHECK_PARAM_ERROR = 2;
    // 空间不足
    public static final int APK_CHECK_STORAGE_ERROR = 3;
    // apk的MD5错误
    public static final int APK_CHECK_APK_MD5 = 4;
    // 错误-->检查更新时发生错误时回调接口
    public static final int APK_CHECK_ERROR = 5;
    // 未知
    public static final int APK_CHECK_UNKNOWN_ERROR = 6;

    // apk更新
    public static final int UPGRADE_TYPE_APK = 0;
    // 补丁更新
    public static final int UPGRADE_TYPE_PATCH = 1;

    private int resultCode;
    private String resultMsg;
    /**
     * These fields are filled only by the full constructor. After the two-argument constructor,
     * upgradeType stays 0, which equals UPGRADE_TYPE_APK, the strings stay null and both flags
     * stay false.
     */
    private int upgradeType;
    private String versionName;
    /**
     * The version code and both sizes are kept as strings and passed through without parsing.
     */
    private String versionCode;
    private String upgradeMsg;
    private String upgradeTime;
    private String upgradeSize;
    private String newApkSize;
    /**
     * compel and localSrcAvailable come from the full constructor's isCompel and haveLocalApk
     * arguments and are read back through isCompel and haveLocalSrc.
     */
    private boolean compel;
    private boolean localSrcAvailable;

    public UpgradeInfo(int code, String msg) {
        this.resultCode = code;
        this.resultMsg = msg;
    }

    /**
     * 升级信息
     */
    public UpgradeInfo(int code, String msg,
            int upgradeType, String versionName, String versionCode,
            String upgradeMsg, String upgradeTime, String upgradeSize,
            String newApkSize, boolean isCompel, boolean haveLocalApk) {
        this(code, msg);
        this.upgradeType = upgradeType;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.upgradeMsg = upgradeMsg;
        this.upgradeTime = upgradeTime;
        this.upgradeSize = upgradeSize;
        this.newApkSize = newApkSize;
        this.compel = isCompel;
        this.localSrcAvailable = haveLocalApk;
    }

    /**
     * 升级结果返回码，0表示不需要更新，1表示需要更新，其它状态表示出错
     * 
     * @return 升级结果返回码
     */
    public int getResultCode() {
        return resultCode;
    }

    /**
     * 返回升级结果的提示消息
     * 
     * @return 返回升级结果的提示消息
     */
    public String getResultMsg() {
        return resultMsg;
    }

    /**
     * 升级包类型，0为apk升级包，1为补丁升级包
     */
    public int getUpgradeType() {
        return upgradeType;
    }

    /**
     * 返回最新游戏versionName
     */
    public String getVersionName() {
        return versionName;
    }

    /**
     * 返回最新游戏versionCode
     */
    public String getVersionCode() {
        return versionCode;
    }

    /**
     * 返回最新游戏升级内容
     */
    public String getUpgradeMsg() {
        return upgradeMsg;
    }

    /**
     * 返回最新游戏发布时间
     */
    public String getUpgradeTime() {
        return upgradeTime;
    }

    /**
     * 返回最新游戏升级补丁包大小
     */
    public String getUpgradeSize() {
        return upgradeSize;
    }

    /**
     * 返回最新游戏升级的安装包大小
     */
    public String getNewApkSize() {
        return newApkSize;
    }

    /**
     * 是否强制更新
     */
    public boolean isCompel() {
        return compel;
    }

    /**
     * 本地是否已有安装包或补丁
     */
    public boolean haveLocalSrc() {
        return localSrcAvailable;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Upgrade info : {").append("\n");
        // Any upgradeType other than UPGRADE_TYPE_PATCH (1) prints as apk, including the 0 left by
        // the two-argument constructor.
        sb.append("upgradeType: ").append(upgradeType == UPGRADE_TYPE_PATCH ? "patch" : "apk")
                .append("\n");
        sb.append("versionName: ").append(versionName).append("\n");
        sb.append("versionCode: ").append(versionCode).append("\n");
        sb.append("upgradeMsg: ").append(upgradeMsg).append("\n");
        sb.append("upgradeTime: ").append(upgradeTime).append("\n");
        // The sizes are printed as stored, with an (M) label; no unit conversion happens here.
        sb.append("upgradeSize(M): ").append(upgradeSize).append("\n");
        sb.append("newApkSize(M): ").append(newApkSize).append("\n");
        sb.append("isCompel: ").append(compel).append("\n");
        sb.append("haveLocalApk(Patch)").append(localSrcAvailable);
        sb.append("}");
        return sb.toString();
    }
}
