/*
 * Parses one update entry from the server and reconciles it with the files already in the game
 * directory. The constructor reads the JSON, then decides patch or full-apk mode from whether a
 * patch URL is present, then builds the local file path, then checks the disk. A local apk counts
 * as valid only when its version code and MD5 match the server's. When no valid apk exists and the
 * MD5 stored in ".upgrade_meta" differs from the expected one, the partial download and the meta
 * file are deleted so the next download starts fresh.
 */
package cn.m4399.operate.model;

import android.content.Context;
import android.content.pm.PackageInfo;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.utils.Md5Utils;
import cn.m4399.recharge.utils.common.FtnnIOUtils;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnTimeUtils;
import cn.m4399.recharge.utils.common.StringUtils;

import java.io.File;
import java.io.Serializable;

import org.json.JSONObject;

/**
 * Upgrade info of the game, encapsulates the info for update something.
 *
 */
public class GameUpgradeInfo implements Serializable {
	private String gameId;
	private String packageName;
	private String version;
	private int versionCode;
	private String uploadDate;
	private String updateInfo;
	/**
	 * Only the value 1 makes the update forced. Any other number, including 0 for a missing key,
	 * does not.
	 */
	private int compelFlag; // 是否强制更新
	private String md5;
	/**
	 * size is display text for people. sizeByte is read with optInt, so it never holds more than
	 * an int's range.
	 */
	private String size;
	private long sizeByte;
	
	private String patchMd5;
	private String patchUrl;
	private String patchSize;
	
	private String gameDir;
	private int upgradeType;
	private String localApkPath;
	private String downloadUrl;
	private boolean localApkExists;
	

	public GameUpgradeInfo(String gameDir, JSONObject json) {
		this.gameId = json.optString("id");
		this.packageName = json.optString("packag");
		this.version = json.optString("version");
		this.versionCode = json.optInt("versioncode");
		// A missing dateline becomes 0 before it is formatted.
		this.uploadDate = FtnnTimeUtils.formatDate(json.optInt("dateline"));
		this.compelFlag = json.optInt("is_compel");
		this.updateInfo = json.optString("update_info");
		this.md5 = json.optString("md5_file");
		// Human-readable size.
		this.size = json.optString("size");
		this.sizeByte = json.optInt("size_byte");
		this.downloadUrl = json.optString("downurl");
		this.patchUrl = json.optString("patch");
		this.patchSize = json.optString("patchSize");
		this.patchMd5 = json.optString("patchMd5");

		this.gameDir = gameDir;
		// After setting patch infos.
		resolveUpgradeType();

		// May use patch.
		buildLocalApkPath(this.gameDir);
		// In patch mode the valid file to look for is the rebuilt apk, not the patch itself.
		if (isPatchUpgrade()) {
			checkPatchFile(localApkPath);
		} else {
			this.localApkExists = isLocalApkValid(localApkPath);
			// A partial apk survives only when the meta file still holds the same MD5, which lets
			// an interrupted download resume. Otherwise the apk and the meta file are removed.
			if (!localApkExists && !isMd5Matched(md5)) {
				deleteFile(localApkPath);
			}
		}

	}

	public int getUpgradeType() {
		return upgradeType;
	}
	
	public boolean isPatchUpgrade() {
		return upgradeType == UpgradeInfo.UPGRADE_TYPE_PATCH;
	}
	
	public long getSizeByte() {
		return sizeByte;
	}
	
	public boolean isLocalApkExists() {
		return localApkExists;
	}
	
	public int getVersionCode() {
		return versionCode;
	}
	
	public final String getMd5() {
		return md5;
	}
	
	public final String getPatchMd5() {
		return patchMd5;
	}
	
	public final String getDownloadUrl() {
		return downloadUrl;
	}
	
	public final String getPatchUrl() {
		return patchUrl;
	}
	
	public final String getLocalApkPath() {
		return localApkPath;
	}
	
	public String getGameDir() {
		return gameDir;
	}
	
	public final String getVersion() {
		return version;
	}
	
	public final String getUploadDate() {
		return uploadDate;
	}
	
	public boolean isCompel() {
		return compelFlag == 1;
	}
	
	public final String getUpdateInfo() {
		return updateInfo;
	}
	
	public final String getPatchSize() {
		return patchSize;
	}
	
	public final String getSize() {
		return size;
	}
	
	/**
	 * optString returns "" for a missing key, so an absent or empty "patch" field selects full-apk
	 * mode.
	 */
	private void resolveUpgradeType() {
		int upgradeType = UpgradeInfo.UPGRADE_TYPE_APK;
		if (!StringUtils.isEmpty(patchUrl)) {
			upgradeType = UpgradeInfo.UPGRADE_TYPE_PATCH;
		}
		this.upgradeType = upgradeType;
	}
	
	/**
	 * For example, gameDir "/sdcard/g" with package "com.a" gives "/sdcard/g/com.a.apk.patch" in
	 * patch mode and "/sdcard/g/com.a.apk" otherwise.
	 */
	private void buildLocalApkPath(String gameDir) {
		String extension = ".apk";
		if (isPatchUpgrade()) {
			extension += ".patch";
		}
		this.localApkPath = gameDir + "/" + this.packageName + extension;
	}
	
	/**
	 * Returns false for a missing file, for a file Android cannot parse as an archive, and for a
	 * version code different from the server's. Only after all these checks is the MD5 computed
	 * and compared.
	 */
	private boolean isLocalApkValid(String localApkPath) {
		boolean isApkValid = false;
		File apkFile = new File(localApkPath);
		if (apkFile == null || !apkFile.exists()) {
			return isApkValid;
		}
		
		// Depends on OperateCenter already being set up with an application context.
		Context context = OperateCenter.getInstance().getConfig().getAppContext();
		PackageInfo fileInfo = context.getPackageManager().getPackageArchiveInfo(localApkPath, 0);
		if (fileInfo != null 
				&& this.versionCode == fileInfo.versionCode) {
			String localApkMd5 = Md5Utils.computeFileMd5(apkFile);
			FtnnLog.v("GameUpgradeInfo", "localApkMd5: " + localApkMd5
					+ ", onlineApkMd5: " + md5);
			isApkValid = this.md5.equals(localApkMd5);
		}
		
		return isApkValid;
	}
	
	private void checkPatchFile(String patchPath) {
		// Derives the rebuilt apk's path by removing ".patch" from the patch path.
		String apkPath = patchPath.replace(".patch", "");
		this.localApkExists = isLocalApkValid(apkPath);
		// If neither a valid rebuilt apk nor a matching meta MD5 is found, both the patch and any
		// partial apk are discarded.
		if (!localApkExists && !isMd5Matched(patchMd5)) {
			deleteFile(patchPath);
			deleteFile(apkPath);
		}
	}

	private void deleteFile(String apkPath) {
		File apkFile = new File(apkPath);
		deleteFiles(apkFile);
	}

	/**
	 * Every call also removes the meta file, because a deleted download leaves the stored MD5 with
	 * nothing to describe.
	 */
	private void deleteFiles(File apkFile) {
		if (apkFile != null && apkFile.exists())
			apkFile.delete();
		File metaFile = new File(gameDir + "/" + ".upgrade_meta");
		if (metaFile != null && metaFile.exists())
			metaFile.delete();
	}

	/**
	 * Compares the expected MD5 with the contents of the meta file and gives false for a null
	 * expected value. Nothing is trimmed first, so the file has to contain the bare hash.
	 */
	private boolean isMd5Matched(String onlineMd5) {
		if (onlineMd5 == null)
			return false;
		String localMd5 = FtnnIOUtils.readFile(new File(gameDir + "/"
				+ ".upgrade_meta"));
		FtnnLog.v("GameUpgradeInfo", "md5: localMd5 = " + onlineMd5 + ": "
				+ localMd5);
		return onlineMd5.equals(localMd5);
	}

	@Override
	public String toString() {
		StringBuilder upInfo = new StringBuilder();
		upInfo.append("GameUpgradeInfo: [").append(gameId).append(", ")
				.append(packageName).append(", ").append(version).append(", ")
				.append(versionCode).append(", ").append(uploadDate)
				.append(", (update info)").append(updateInfo)
				.append(", (isCompel)").append(compelFlag).append(", ")
				.append(md5).append(",").append(downloadUrl).append(",")
				.append(size).append(",").append(sizeByte)
				.append(", (haveLocalApk)").append(localApkExists).append(", ")
				.append(patchMd5).append(",").append(patchSize).append(", ")
				.append(patchUrl).append(", ").append(localApkPath).append("]");

		return upInfo.toString();
	}
}
