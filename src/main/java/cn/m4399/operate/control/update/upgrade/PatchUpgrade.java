/*
 * Upgrades the game by applying a downloaded binary patch to an existing apk and launching the
 * installer on the result. The patch sits at apkPath, and the rebuilt apk goes to the same path
 * with ".patch" removed. Verifying, patching and installing run on a new background thread, so
 * upgrade returns at once. clean removes the meta file, the patch and the rebuilt apk.
 */
package cn.m4399.operate.control.update.upgrade;

import android.content.Context;

import cn.m4399.operate.control.update.BSpatch;
import cn.m4399.operate.utils.Md5Utils;

import java.io.File;
import java.io.IOException;

public class PatchUpgrade extends UpgradeHelper {
	public PatchUpgrade(Context context, String gameDir, String patchPath,
			String downloadUrl, String patchMd5, boolean haveLocalApk) {
		super(context, gameDir, patchPath, downloadUrl, patchMd5, haveLocalApk);
	}

	@Override
	public void upgrade(String srcApkPath) {
		// When the constructor was told a valid rebuilt apk already exists, it is installed
		// directly and no patching is done.
		if (this.localSrc) {
			install(this.apkPath.replace(".patch", ""));
		} else {
			applyPatchAsync(srcApkPath);
		}
	}

	private void applyPatchAsync(final String srcApkPath) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				File patchFile = new File(PatchUpgrade.this.apkPath);
				// A missing patch, a null md5, or a patch whose md5 differs from metaContent (case
				// is ignored) ends the thread with no install and no callback.
				if (!patchFile.exists() || metaContent == null
						|| !metaContent.equalsIgnoreCase(Md5Utils
								.computeFileMd5(patchFile))) {
					return;
				}
				// For example, "/d/com.a.apk.patch" becomes "/d/com.a.apk".
				String apkPath = PatchUpgrade.this.apkPath
						.replace(".patch", "");
				// 1. 创建临时文件
				File apkFile = new File(apkPath);
				// Any stale output is deleted so the patch writes into a fresh empty file.
				if (apkFile != null && apkFile.exists()) {
					apkFile.delete();
				}
				try {
					apkFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// 2. patch
				new BSpatch().applyPatch(srcApkPath,
						PatchUpgrade.this.apkPath, apkPath);
				// 3. 安装
				install(apkPath);
			}
		}).start();
	}

	@Override
	public void clean() {
		super.clean();
		File patchFile = new File(apkPath);
		if (patchFile != null && patchFile.exists())
			patchFile.delete();
		File apkFile = new File(apkPath.replace(".patch", ""));
		if (apkFile != null && apkFile.exists())
			apkFile.delete();
	}

}
