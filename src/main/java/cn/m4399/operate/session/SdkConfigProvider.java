/*
 * Fetches the game's online configuration by posting the device JSON, then either applies it or
 * falls back. A response with code "100" and a result object goes to applyConfig, which caches the
 * result, copies its fields into SdkEnvironment and calls onConfigLoaded. Any other body or HTTP
 * failure goes to dispatchConfig. There, a non-preload request gets the cached result if one
 * exists, while a preload request always reports failure. The callback is kept in a field, so
 * overlapping requests all report to the most recently passed non-null callback.
 */
package cn.m4399.operate.session;

import android.content.Context;

import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.PropertyUtils;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkConfigProvider {

	private SdkEnvironment environment;
	/**
	 * This no-op default means a response never finds a null callback when the caller passed none.
	 */
	private ConfigCallback callback = new ConfigCallback() {
		@Override
		public void onConfigLoaded(JSONObject params) {

		}

		@Override
		public void onConfigFailed() {

		}
	};

	private PropertyUtils configCache;

	public SdkConfigProvider(Context context) {
		environment = SdkEnvironment.getInstance();
		configCache = new PropertyUtils(context, "ope_sdk", "online_config");
	}

	public void requestConfig(boolean preload, ConfigCallback callback) {
		if (null != callback) {
			this.callback = callback;
		}

		AsyncHttpClient client = new AsyncHttpClient();

		RequestParams params = new RequestParams();
		// Built at call time, so the payload carries the current network type and UID.
		params.put("device", environment.getDeviceJson());

		FtnnLog.v("SdkConfigProvider", "init sdk config params: [ preload: " + preload
				+ ", params: " + params + "]");
		client.post("https://config.example/openapi/game-config.html", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				FtnnLog.v("SdkConfigProvider", "onSuccess: [ statusCode="
						+ statusCode + ", response=" + response + "]");
				// Only code "100" with a result counts as success. Any other body is treated like a
				// network failure.
				if (null != response && response.optString("code").equals("100")
						&& null != response.optJSONObject("result")) {
					applyConfig(response);
				} else {
					dispatchConfig(preload);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				FtnnLog.v("SdkConfigProvider", "onFailure: [ statusCode="
						+ statusCode + ", errorResponse=" + errorResponse + "]");
				dispatchConfig(preload);
			}

			// Called for failures whose body came back as text rather than JSON, and it falls back
			// the same way.
			@Override
			public void onFailure(int i, Header[] headers, String responseString,
					Throwable throwable) {
				super.onFailure(i, headers, responseString, throwable);
				FtnnLog.v("SdkConfigProvider", "onFailure: [ statusCode=" + i
						+ ", responseString=" + responseString + "]");
				dispatchConfig(preload);
			}
		});
	}

	private void applyConfig(JSONObject response) {
		// onSuccess only calls this when a result object exists, so resultObj is non-null below.
		// Caching it first means a later failed non-preload request serves this result.
		JSONObject resultObj = response.optJSONObject("result");
		// cache result obj
		if (null != resultObj) {
			cacheConfig(resultObj);
		}

		// update in memory
		String clientId = resultObj.optString("client_id", "");
		if (!StringUtils.isEmpty(clientId)) {
			environment.setClientId(clientId);
		}
		String gameUnion = resultObj.optString("key", "");
		if (!StringUtils.isEmpty(gameUnion)) {
			environment.setGameUnion(gameUnion);
		}
		// A missing forums_id sets -1, and a missing store url or box id sets "", replacing
		// earlier values. An empty client_id or key leaves the old value in place.
		int gameForumId = resultObj.optInt("forums_id", -1);
		environment.getGameInfo().setForumId(gameForumId);

		String store = resultObj.optString("game_store_url"); // 游戏商店地址
		environment.setStoreUrl(store);
		
		String boxId = resultObj.optString("game_box_id");
		// The box id must be a decimal integer string, since setGameBoxId parses it with
		// Integer.parseInt.
		environment.setGameBoxId(boxId);
		
		String strAutoUpdate = resultObj.optString("is_autoupdate");
		// Only the text "1" enables this flag. A JSON number 1 also reads as "1" through
		// optString, while "true" does not.
		boolean isAutoUpdate = "1".equals(strAutoUpdate);
		environment.getGameInfo().setAutoUpgrade(isAutoUpdate);
		FtnnLog.v("SdkConfigProvider", "** IS SHOW PopWindow  :  " + resultObj.optString("isShowPopWindow"));
		boolean showPopWindow = "1".equals(resultObj
				.optString("isShowPopWindow"));
		environment.getGameInfo().setShowPopWindow(showPopWindow);
		

		FtnnLog.v("SdkConfigProvider",
				"After net config loaded: " + environment.toString());
		callback.onConfigLoaded(resultObj);
	}

	/**
	 * 将本地缓存的配置或失败结果，交给上层的回调
	 * 
	 * @param preload
	 *            是否为预加载
	 */
	private void dispatchConfig(boolean preload) {
		if (!preload) {// 仅非预加载模式从缓存,来读取
			try {
				JSONObject config = getCachedConfig();

				// The cached object goes straight to the callback and is not copied into
				// SdkEnvironment. An exception thrown by the callback is printed and swallowed by
				// the catch below.
				if (config != null) {
					callback.onConfigLoaded(config);
				} else {
					callback.onConfigFailed();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			callback.onConfigFailed();
		}
	}

	private void cacheConfig(JSONObject obj) {
		configCache.setProperty("online_config", obj.toString());
	}

	/**
	 * Returns null when nothing is cached or the stored text is not valid JSON.
	 */
	private JSONObject getCachedConfig() {
		String str = configCache.getProperty("online_config", null);
		JSONObject config = null;

		if (str != null) {
			try {
				config = new JSONObject(str);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return config;
	}

	public interface ConfigCallback {
		public void onConfigLoaded(JSONObject params);

		public void onConfigFailed();
	}

}
