/*
 * Mutable holder for the host game's identity and options. The constructor sets only name,
 * package, version and key. Every other field starts at its Java default or at -1 until its setter
 * is called.
 */
package cn.m4399.operate.model;

import cn.m4399.recharge.utils.common.FtnnLog;

public class GameInfo {
	private String name;
	private String pkgName;
	private String version;
	private String gameKey;
	private String gameUnion;
	private String channel;
	private int versionCode;
	/**
	 * -1 means no forum id has been set. toString only reports whether it is positive.
	 */
	private int forumId = -1;
	private String clientId;
	/**
	 * -1 means the id has not been set. gameId is left out of toString.
	 */
	private int gameId = -1;
	/**
	 * autoUpgrade and showPopWindow default to false until their setters are called.
	 */
	private boolean autoUpgrade;
	private boolean showPopWindow;
	

	/**
	 * Goes through the setters. gameUnion, channel and clientId stay null, and versionCode stays
	 * 0, until set.
	 */
	public GameInfo(String name, String pkgName, String version, String gameKey) {
		setName(name);
		setPkgName(pkgName);
		setVersion(version);
		setGameKey(gameKey);
	}
	
	public int getGameId() {
		return gameId;
	}

	public void setGameId(int gameId) {
		this.gameId = gameId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getGameKey() {
		return gameKey;
	}

	public void setGameKey(String gameKey) {
		this.gameKey = gameKey;
	}

	public String getGameUnion() {
		return gameUnion;
	}

	public void setGameUnion(String gameUnion) {
		this.gameUnion = gameUnion;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String toString() {
		StringBuilder gameInfo = new StringBuilder();
		// forumId is printed as a boolean, so -1 and 0 both appear as false, while 5 appears as
		// true.
		gameInfo.append("GameInfo: [").append(name).append(", ").append(pkgName)
				.append(", ").append(version).append(", ").append(gameKey)
				.append(", ").append(gameUnion).append(", ").append(channel)
				.append(", ").append(forumId > 0).append(", ").append(clientId)
				.append(", ").append(autoUpgrade).append(", ").append(showPopWindow)
				.append("]");

		return gameInfo.toString();
	}

	public void setForumId(int forumId) {
	    // Every change of the forum id is logged at verbose level.
	    FtnnLog.v("GameInfo", "setForcums ID " + forumId);
		this.forumId = forumId;
	}

	public int getForumId() {
		return forumId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public boolean isAutoUpgrade() {
		return autoUpgrade;
	}

	public void setAutoUpgrade(boolean autoUpgrade) {
		this.autoUpgrade = autoUpgrade;
	}

	public boolean isShowPopWindow() {
		return showPopWindow;
	}

	public void setShowPopWindow(boolean showPopWindow) {
		this.showPopWindow = showPopWindow;
	}

}
