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
	private int forumId = -1;
	private String extraInfo;
	private int checkState = -1;
	private boolean userAgreed;
	private boolean pluginEnabled;
	

	public GameInfo(String name, String pkgName, String version, String gameKey) {
		setName(name);
		setPkgName(pkgName);
		setVersion(version);
		setGameKey(gameKey);
	}
	
	public int getCheckState() {
		return checkState;
	}

	public void setCheckState(int checkState) {
		this.checkState = checkState;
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
		gameInfo.append("GameInfo: [").append(name).append(", ").append(pkgName)
				.append(", ").append(version).append(", ").append(gameKey)
				.append(", ").append(gameUnion).append(", ").append(channel)
				.append(", ").append(forumId > 0).append(", ").append(extraInfo)
				.append(", ").append(userAgreed).append(", ").append(pluginEnabled)
				.append("]");

		return gameInfo.toString();
	}

	public void setForumId(int forumId) {
	    FtnnLog.v("GameInfo", "setForcums ID " + forumId);
		this.forumId = forumId;
	}

	public int getForumId() {
		return forumId;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public boolean isUserAgreed() {
		return userAgreed;
	}

	public void setUserAgreed(boolean isAgreed) {
		this.userAgreed = isAgreed;
	}

	public boolean isPluginEnabled() {
		return pluginEnabled;
	}

	public void setPluginEnabled(boolean assignPlatform) {
		this.pluginEnabled = assignPlatform;
	}

}
