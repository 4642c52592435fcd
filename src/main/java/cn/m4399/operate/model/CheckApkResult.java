/*
 * Turns the server's response to an apk update check into a result type and message, plus a
 * GameUpgradeInfo when an update exists. The string field "code" picks the branch. A "no update"
 * reply also deletes leftover upgrade files in the game directory. toUpgradeInfo flattens
 * everything into the public UpgradeInfo.
 */
package cn.m4399.operate.model;

import cn.m4399.operate.UpgradeInfo;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.io.File;

import org.json.JSONObject;

public class CheckApkResult {
	private int resultType;
	private String message;
	private GameUpgradeInfo gameUpgradeInfo;

	/**
	 * The server sends these codes as strings and they are compared with equals, so a numeric 101
	 * in JSON only matches if optString renders it as "101".
	 */
	private final String codeNoUpdate = "101";
	private final String codeUpdate = "100";
	private final String codeDenied = "87";
	private final String codeError = "86";

	public CheckApkResult() {
		super();
		// -1 marks a result that has not been filled from any response.
		resultType = -1;
		message = "";
		gameUpgradeInfo = null;
	}

	public CheckApkResult(int type, String message) {
		super();
		this.resultType = type;
		// The message argument is resolved through FtnnRes.RStringStr, the same call this class
		// uses with a resource name for its fallback message.
		this.message = FtnnRes.RStringStr(message);
	}

	public CheckApkResult(String gamePath, JSONObject response) {
		String code = response.optString("code");
		String tip = response.optString("message");
		JSONObject data = response.optJSONObject("result");

		if (codeNoUpdate.equals(code)) {
			this.resultType = UpgradeInfo.APK_CHECK_NO_UPDATE;
			this.message = tip;
			// A "no update" reply makes any downloaded patch, apk or meta file useless, so they
			// are removed here.
			cleanOldFiles(gamePath);
		} else if (codeUpdate.equals(code)) {
			this.resultType = UpgradeInfo.APK_CHECK_NEED_UPDATE;
			this.message = tip;
			gameUpgradeInfo = new GameUpgradeInfo(gamePath, data);
		} else if (codeDenied.equals(code)) {
			this.resultType = 2;
			this.message = tip;
		} else if (codeError.equals(code)) {
			this.resultType = 16;
			this.message = tip;
			// The extra detail is appended. For example, tip "fail" and result {"message":"bad
			// key"} give "fail, bad key".
			if (data != null && !data.isNull("message"))
				this.message += ", " + data.optString("message");
		} else {
			this.resultType = 17;
			// An unknown or missing code gets type 17 and a localized generic error, and the
			// server's message is dropped.
			this.message = FtnnRes.RStringStr("m4399_ope_update_result_check_error");
		}
	}

	/**
	 * Only regular files directly inside dir are checked, and subdirectories are skipped. Names
	 * ending in "meta" include ".upgrade_meta". listFiles gives null when dir is not a readable
	 * directory, and the method then does nothing.
	 */
	private void cleanOldFiles(String dir) {
		File gameDir = new File(dir);
		File[] gameFiles = gameDir.listFiles();
		if (gameFiles == null)
			return;
		for (int i = 0; i < gameFiles.length; i++) {
			File file = gameFiles[i];
			if (file.isFile()) {
				String path = file.getPath();
				if (path.endsWith(".patch") || path.endsWith(".apk")
						|| path.endsWith("meta"))
					file.delete();
			}
		}
	}

	public int getResultType() {
		return resultType;
	}

	public GameUpgradeInfo getGameUpgradeInfo() {
		return gameUpgradeInfo;
	}

	public UpgradeInfo toUpgradeInfo() {
		UpgradeInfo info;
		if (gameUpgradeInfo == null) {
			info = new UpgradeInfo(resultType, message);
		} else {
			// The download size shown is the patch size for patch upgrades and the full apk size
			// otherwise. The full size is passed separately as well.
			String patchSize = gameUpgradeInfo.isPatchUpgrade() ? gameUpgradeInfo
					.getPatchSize() : gameUpgradeInfo.getSize();
			boolean isCompel = gameUpgradeInfo.isCompel();
			boolean haveLocalApk = gameUpgradeInfo.isLocalApkExists();
			info = new UpgradeInfo(resultType, message,
					gameUpgradeInfo.getUpgradeType(),
					gameUpgradeInfo.getVersion(),
					String.valueOf(gameUpgradeInfo.getVersionCode()),
					gameUpgradeInfo.getUpdateInfo(),
					gameUpgradeInfo.getUploadDate(), patchSize,
					gameUpgradeInfo.getSize(), isCompel, haveLocalApk);
		}

		return info;
	}

	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("CheckApkResult: [ ").append(resultType).append(", ")
				.append(message).append(", ").append(gameUpgradeInfo)
				.append("]");

		return result.toString();
	}
}
