/*
 * A process-wide holder of the device, game and user descriptors the SDK sends with its requests,
 * persisting parts of them across launches. init must run first: it opens a PropertyUtils store
 * and a SharedPrefUtils store, then builds DeviceInfo, GameInfo and UserInfo, which most other
 * methods dereference. Reads go through get, which prefers the SharedPrefUtils store, then the
 * PropertyUtils store, then a default. Writes go only to the SharedPrefUtils store. Setters change
 * the in-memory object and persist the matching key, and getDeviceJson flattens all three objects
 * into the JSON that SdkConfigProvider posts.
 */
package cn.m4399.operate.session;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.model.DeviceInfo;
import cn.m4399.operate.model.GameInfo;
import cn.m4399.operate.model.UserInfo;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.PropertyUtils;
import cn.m4399.recharge.utils.common.SharedPrefUtils;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.SystemUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkEnvironment {

	private boolean debugEnabled;

	static SdkEnvironment instance;

	protected Context context;

	private DeviceInfo deviceInfo = null;
	private GameInfo gameInfo = null;
	private UserInfo userInfo = null;

	private PropertyUtils properties;
	private SharedPrefUtils sharedPrefs;

	private String storeUrl;

	/**
	 * The debug flag is read only once, here, so OperateCenter's config must exist before the
	 * first getInstance.
	 */
	private SdkEnvironment() {
		OperateCenter center = OperateCenter.getInstance();
		debugEnabled = center.getConfig().isDebugEnabled();

	}

	public static SdkEnvironment getInstance() {
		synchronized (SdkEnvironment.class) {
			if (null == instance) {
				instance = new SdkEnvironment();
			}
			return instance;
		}
	}

	public void init(Context context) {
		this.context = context;
		properties = new PropertyUtils(context, "ope_sdk", "device");
		sharedPrefs = new SharedPrefUtils(context, "device");

		// Both stores must exist before these steps, because get reads them. setGameInfo and
		// setUserInfo write back what was loaded, so values found only in the PropertyUtils store
		// get copied into the SharedPrefUtils store.
		initDeviceInfo();
		initGameInfo();
		initUserInfo();
	}

	private void initDeviceInfo() {
		String networkType = SystemUtils.getActiveNetworkType(context);
		DisplayMetrics dm = SystemUtils.getResolution(context);
		String uid = SystemUtils.getUniqueID(context);
		deviceInfo = new DeviceInfo(networkType, uid, dm.widthPixels,
				dm.heightPixels, Build.MODEL,
				Build.VERSION.RELEASE, Build.VERSION.SDK);

		FtnnLog.d("SDKEnvironment", "DeviceInfo inited: " + deviceInfo);
	}

	private void initGameInfo() {
		String name = readGameName();
		String gameKey = readGameKey();

		String pkg = "";
		String ver = "";
		int versionCode = 0;
		PackageInfo pkgInfo = SystemUtils.getPkgInfo(context);
		// Without package info, the package name and version stay "" and the version code stays 0.
		if (null != pkgInfo) {
			pkg = pkgInfo.packageName;
			ver = pkgInfo.versionName;
			versionCode = pkgInfo.versionCode;
		}
		GameInfo gameInfo = new GameInfo(name, pkg, ver, gameKey);
		gameInfo.setClientId(get("client_id", ""));
		gameInfo.setGameUnion(get("game_union", ""));
		gameInfo.setVersionCode(versionCode);

		String channelIdentifier = get("CANAL_IDENTIFIER", "");
		gameInfo.setChannel(channelIdentifier);

		FtnnLog.d("SDKEnvironment", "GameInfo inited: " + gameInfo);
		setGameInfo(gameInfo);
	}

	private void initUserInfo() {
		String uid = get("UID", null);
		String state = get("state", null);
		String code = get("code", null);

		// try old account
		if (uid == null || state == null || code == null) {
			// Reached when any one of the three values is missing. All three are then reread from
			// an older "device" store, defaulting to "", so a saved UID with no code is replaced
			// by the older store's UID.
			PropertyUtils oldProps = new PropertyUtils(context, "device",
					"device");
			uid = oldProps.getProperty("UID", "");
			state = oldProps.getProperty("state", "");
			code = oldProps.getProperty("code", "");
		}

		String userName = get("USER_NAME", "");
		String userNick = get("NICK", "");
		// The access token is never restored, and setUserInfo then persists "" under access_token.
		String accToken = "";

		String server = get("SERVER_SERIAL", "0");

		String accType = get("account_type", "4399");
		UserInfo userInfo = new UserInfo(state, code, userName, userNick, uid,
				accToken, server, "", "", accType);

		FtnnLog.d("SDKEnvironment", "UserInfo inited: " + userInfo);

		setUserInfo(userInfo);
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public GameInfo getGameInfo() {
		return gameInfo;
	}

	public void setGameInfo(GameInfo gameInfo) {
		this.gameInfo = gameInfo;

		// game_union is not in this map; only setGameUnion persists it.
		HashMap<String, String> gameMap = new HashMap<String, String>();
		gameMap.put("GAME_KEY", gameInfo.getGameKey());
		gameMap.put("CANAL_IDENTIFIER", String.valueOf(gameInfo.getChannel()));
		gameMap.put("GAME_VERSION", gameInfo.getVersion());
		gameMap.put("BID", gameInfo.getPkgName());
		gameMap.put("client_id", gameInfo.getClientId());
		setProperties(gameMap);
	}

	public void setCanalIdentifier(String canalIdentifier) {
		gameInfo.setChannel(canalIdentifier);
		setProperty("CANAL_IDENTIFIER", canalIdentifier);
	}

	public void setClientId(String clientId) {
		gameInfo.setClientId(clientId);
		setProperty("client_id", clientId);
	}

	public void setGameBoxId(String gameBoxId) {
		// Throws NumberFormatException unless gameBoxId is a decimal integer string, and it does
		// so before gameInfo or the store is touched.
		gameInfo.setGameId(Integer.parseInt(gameBoxId));
		setProperty("game_box_id", gameBoxId);
	}

	public void setGameUnion(String gameUnion) {
		gameInfo.setGameUnion(gameUnion);
		setProperty("game_union", gameUnion);
	}

	/**
	 * Like the other setters here, this needs init to have run first, or the info object is null.
	 */
	public void setServer(String server) {
		userInfo.setServer(server);
		setProperty("SERVER_SERIAL", server);
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;

		HashMap<String, String> userMap = new HashMap<String, String>();

		userMap.put("USER_NAME", userInfo.getName());
		userMap.put("NICK", userInfo.getNick());
		userMap.put("UID", userInfo.getUid());
		userMap.put("access_token", userInfo.getAccessToken());
		userMap.put("state", userInfo.getState());
		userMap.put("code", userInfo.getCode());

		userMap.put("bindedphone", userInfo.getBindPhone());
		userMap.put("account_type", userInfo.getAccountType());

		userMap.put("SERVER_SERIAL", userInfo.getServer());

		setProperties(userMap);
	}

	/**
	 * 清除用户信息
	 */
	public void clearUserInfo() {
		// Server "0" and account type "4399" match initUserInfo's defaults. Because get treats ""
		// as missing, a later init reads these keys from the PropertyUtils store or from the
		// defaults instead.
		UserInfo newUserInfo = new UserInfo("", "", "", "", "", "", "0", "",
				"", "4399");
		setUserInfo(newUserInfo);
	}

	public String getDeviceJson() {
		JSONObject jsonObj = new JSONObject();
		String json = "{}";

		// Rereads the network type on every call and persists it under NET_WORKTYPE.
		refreshNetworkType();
		String debug = debugEnabled ? "true" : "false";
		try {
			jsonObj.put("NETWORK_TYPE", deviceInfo.getNetworkType());
			jsonObj.put("DEVICE_IDENTIFIER", deviceInfo.getId());
			// Width and height are joined with "*", for example 1080*1920.
			jsonObj.put("SCREEN_RESOLUTION", deviceInfo.getWidth() + "*"
					+ deviceInfo.getHeight());
			jsonObj.put("DEVICE_MODEL", deviceInfo.getModel());
			jsonObj.put("SYSTEM_VERSION", deviceInfo.getSystemVersion());
			jsonObj.put("PLATFORM_TYPE", DeviceInfo.getPlatform());
			jsonObj.put("SDK_VERSION", getSdkVersion());
			jsonObj.put("GAME_KEY", gameInfo.getGameKey());
			jsonObj.put("CANAL_IDENTIFIER", gameInfo.getChannel());

			jsonObj.put("SERVER_SERIAL", userInfo.getServer());

			jsonObj.put("GAME_VERSION", gameInfo.getVersion());
			jsonObj.put("BID", gameInfo.getPkgName());

			jsonObj.put("UID", userInfo.getUid());
			jsonObj.put("DEBUG", debug);
			// On JSONException the partly built object is discarded and "{}" is returned.
			json = jsonObj.toString();
		} catch (JSONException e) {
			FtnnLog.e("SDKEnvironment",
					"Failed to create device JSON String: " + e.getMessage());
		}
		return json;
	}

	public String getDeviceJsonWithUid(String uid) {
		JSONObject jsonObj = null;
		String json = "{}";
		try {
			// Reparses the full device JSON and overrides only UID; any JSONException yields "{}".
			jsonObj = new JSONObject(getDeviceJson());
			if (jsonObj != null) {
				jsonObj.put("UID", uid);
				json = jsonObj.toString();
			}
		} catch (JSONException e) {
			FtnnLog.e("SDKEnvironment",
					"Failed to create device JSON String with new uid: "
							+ e.getMessage());
		}
		return json;
	}

	@Override
	public String toString() {
		return "Device: \n" + getDeviceInfo().toString() + "\n"
				+ getGameInfo().toString() + "\n" + getUserInfo().toString();
	}

	private void refreshNetworkType() {
		String networkType = SystemUtils.getActiveNetworkType(context);
		deviceInfo.setNetworkType(networkType);
		setProperty("NET_WORKTYPE", networkType);
	}

	private String get(String key, String defVal) {
		String value = sharedPrefs.getProperty(key, null);
		// An empty value counts as missing. With "" in the SharedPrefUtils store and "abc" in the
		// PropertyUtils store the result is "abc", and if both are empty the result is defVal.
		if (StringUtils.isEmpty(value)) {
			value = properties.getProperty(key, null);
		}

		value = StringUtils.isEmpty(value) ? defVal : value;
		return value;
	}

	private void setProperty(String key, String value) {
		// Before init the store is null, so the write is dropped.
		if (null != sharedPrefs) {
			sharedPrefs.setProperty(key, value);
		}
	}

	private void setProperties(HashMap<String, String> map) {
		if (null != sharedPrefs) {
			if (null != map) {
				sharedPrefs.setProperties(map);
			}
		}
	}

	// AndroidManifest中meta_data属性中未设置的返回null
	private String getMetadata(Context context, String key) {
		Object obj = SystemUtils.getMetadata(context, key);
		return (obj == null) ? null : obj.toString();
	}

	/**
	 * 读取game key，Manifest中未设置时使用配置中的值
	 */
	private String readGameKey() {
		String key;
		// 尝试读取Android Manifest中的key
		key = getMetadata(context, "gamekey");
		if (key == null) {
			key = OperateCenter.getInstance().getConfig().getGameKey();
		}

		return key;
	}

	/**
	 * Get game name
	 * <p>
	 * Loaded from AndroidManifest.xml, otherwise taken from the config.
	 */
	private String readGameName() {
		String game;
		// 尝试读取Android Manifest中的name
		game = getMetadata(context, "name");
		if (game == null) {
			game = OperateCenter.getInstance().getConfig().getGameName();
		}

		return game;
	}

	/**
	 * Sent as SDK_VERSION in every device JSON.
	 */
	public String getSdkVersion() {
		return "2.1.1.13";
	}

	public String getStoreUrl() {
		return storeUrl;
	}

	/**
	 * Held in memory only, unlike the values the other setters persist, so init does not restore
	 * it.
	 */
	public void setStoreUrl(String storeUrl) {
		this.storeUrl = storeUrl;
	}

}
