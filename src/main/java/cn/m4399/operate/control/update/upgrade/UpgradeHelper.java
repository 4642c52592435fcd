/*
 * Base class that carries one upgrade from download to install. create chooses the patch subclass
 * or the full-apk subclass from a GameUpgradeInfo. download stores the expected MD5 in
 * gameDir/.upgrade_meta, makes sure the target file exists, and streams the file with a
 * range-resuming handler that reports to a listener. upgrade, implemented by each subclass, checks
 * the file and calls install. clean removes the meta file, and subclasses extend it to delete
 * their own files.
 */
package cn.m4399.operate.control.update.upgrade;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.model.GameUpgradeInfo;
import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.RangeFileAsyncHttpResponseHandler;
import cn.m4399.recharge.utils.common.FtnnIOUtils;
import cn.m4399.recharge.utils.common.FtnnLog;

import java.io.File;
import java.io.IOException;

import org.apache.http.Header;

public abstract class UpgradeHelper {
	/**
	 * The local path given here is the download target, ending in ".apk.patch" for patches. The
	 * MD5 passed with it belongs to that file, either the patch MD5 or the full-apk MD5.
	 */
	public static UpgradeHelper create(Context context, GameUpgradeInfo info) {
		boolean haveLocalSrc = info.isLocalApkExists();
		String srcPath = info.getLocalApkPath();

		if (info.isPatchUpgrade()) {
			String patchMd5 = info.getPatchMd5();
			String downUrl = info.getPatchUrl();
			return new PatchUpgrade(context, info.getGameDir(), srcPath,
					downUrl, patchMd5, haveLocalSrc);
		} else {
			String apkMd5 = info.getMd5();
			String downUrl = info.getDownloadUrl();
			return new PlainApkUpgrade(context, info.getGameDir(), srcPath,
					downUrl, apkMd5, haveLocalSrc);
		}
	}

	protected Context mContext;
	protected String apkPath;
	protected String gameDir;
	protected String downloadUrl;
	/**
	 * Expected MD5 of the file at apkPath. It is written to the meta file and compared when the
	 * upgrade runs.
	 */
	protected String metaContent;

	/**
	 * One client per helper, so cancelDownload only affects requests this helper made for
	 * mContext.
	 */
	private AsyncHttpClient httpClient;
	protected boolean localSrc;

	public UpgradeHelper(Context context, String gameDir, String apkPath,
			String downloadUrl, String metaContent, boolean haveLocalApk) {
		this.mContext = context;
		this.apkPath = apkPath;
		this.downloadUrl = downloadUrl;
		this.gameDir = gameDir;
		this.metaContent = metaContent;
		this.localSrc = haveLocalApk;
		this.httpClient = new AsyncHttpClient();
	}

	public boolean haveLocalSrc() {
		return localSrc;
	}

	/**
	 * Writes the meta file first and then creates the target only if it is absent. An existing
	 * partial file is kept so the range handler can resume it. Returns true only when a new file
	 * was created.
	 */
	private boolean prepareTarget() {
		// Save md5 to meta.
		writeMeta();
		File apkFile = new File(apkPath);
		if (apkFile != null && !apkFile.exists()) {
			try {
				return apkFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public void download(final OperateCenter.OnDownloadListener listener) {
		prepareTarget();
		httpClient.clearBasicAuth();

		final File file = new File(apkPath);
		FtnnLog.d("UpgradeHelper", "doDownload, " + downloadUrl);
		// The handler writes into the existing file, so a download started again continues from
		// that file's current length.
		httpClient.get(mContext, downloadUrl,
				new RangeFileAsyncHttpResponseHandler(file) {
					@Override
					public void onStart() {
						super.onStart();
						FtnnLog.v("UpgradeHelper", "doDownload, onStart...");
						listener.onDownloadStart();
					}

					@Override
					public void onProgress(int written, int totalSize) {
						super.onProgress(written, totalSize);
						FtnnLog.v("UpgradeHelper", "doDownload, onProgress, "
								+ "written:total = " + written + ": "
								+ totalSize);
						listener.onDownloadProgress(written, totalSize);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable e, File responseBody) {
						FtnnLog.v("UpgradeHelper",
								"doDownload, dowload onFailure: "
										+ e.getMessage() + "");
						listener.onDownloadFail(statusCode,
								e.getLocalizedMessage());
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							File file) {
						FtnnLog.d("UpgradeHelper",
								"doDownload, download patch(apk) onSuccess "
										+ statusCode);
						// 206 is a partial-content reply to a range request. 416 is returned when
						// the requested start offset is at or past the end of the resource, as
						// happens when the file is already complete. All three count as success.
						if (statusCode == 200 || statusCode == 206
								|| statusCode == 416) {
							listener.onDownloadSuccess();
						} else {
							// 其他异常中断下载的情况
							FtnnLog.v("UpgradeHelper",
									"doDownload, abnormal circumstance in download progress : {"
											+ statusCode + "}");
							listener.onDownloadFail(statusCode, null);
						}
					}
				});
	}

	/**
	 * true asks the client to interrupt requests that are already running, not only queued ones.
	 */
	public void cancelDownload() {
		httpClient.cancelRequests(mContext, true);
	}

	/**
	 * Different method according to patch type.
	 */
	public abstract void upgrade(String srcApkPath);

	/**
	 * Clean temp files.
	 */
	public void clean() {
		/* remove the md5 file */
		deleteMeta();
	}

	/**
	 * Returns -1 without doing anything when the path is not an existing regular file. Returns 0
	 * after handing a file URI to the system package installer. NEW_TASK is added because mContext
	 * may not be an Activity.
	 */
	public int install(String unzippedApkPath) {
		File apk = new File(unzippedApkPath);
		if (apk == null || !apk.exists() || !apk.isFile()) {
			return -1;
		}
		makeReadable(unzippedApkPath);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + unzippedApkPath),
				"application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
		return 0;
	}

	private void makeReadable(String apkPath) {
		File apk = new File(apkPath);
		// The installer runs as another app, so the file is opened to all users. Releases after
		// GINGERBREAD use the File permission API, and older ones fall back to a chmod shell
		// command.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			apk.setReadable(true, false);
			apk.setExecutable(true, false);
		} else {
			try {
				Runtime.getRuntime().exec("chmod 777 " + apkPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The meta file stores the MD5 of the file being downloaded. GameUpgradeInfo later compares it
	 * with the server's MD5 to decide whether a partial file can still be kept.
	 */
	private void writeMeta() {
		FtnnIOUtils.writeFile(new File(gameDir + "/" + ".upgrade_meta"),
				metaContent);
	}

	private void deleteMeta() {
		File metaFile = new File(gameDir + "/" + ".upgrade_meta");
		if (metaFile != null && metaFile.exists())
			metaFile.delete();
	}
}
