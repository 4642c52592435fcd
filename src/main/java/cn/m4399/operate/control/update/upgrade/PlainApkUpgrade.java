/*
 * Upgrades by installing a complete downloaded apk, but only once its MD5 matches the expected
 * value in metaContent.
 */
package cn.m4399.operate.control.update.upgrade;

import android.content.Context;

import cn.m4399.operate.utils.Md5Utils;

import java.io.File;

public class PlainApkUpgrade extends UpgradeHelper {

	public PlainApkUpgrade(Context context, String gameDir, String apkPath,
			String downloadUrl, String metaContent, boolean haveLocalSrc) {
		super(context, gameDir, apkPath, downloadUrl, metaContent, haveLocalSrc);
	}

	@Override
	public void upgrade(String srcApkPath) {
		File apkFile = new File(this.apkPath);
		// Both a missing file and an MD5 mismatch skip the install without any signal. srcApkPath
		// is not used by this variant.
		if (apkFile.exists() && metaContent != null
				&& metaContent.equalsIgnoreCase(Md5Utils.computeFileMd5(apkFile))) {
			install(this.apkPath);
		}
	}

	@Override
	public void clean() {
		super.clean();
		File apkFile = new File(apkPath);
		if (apkFile.exists())
			apkFile.delete();
	}

}
