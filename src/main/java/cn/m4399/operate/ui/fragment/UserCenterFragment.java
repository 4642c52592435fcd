/*
 * Shows the signed-in user's profile, youbi balance and a three-row action list, and reports the
 * user's choices to a UserCenterListener. onCreateView finds the views, builds the action list,
 * fills the profile from the SDK environment's user info, and creates the progress dialog that the
 * bind-phone and change-password requests show. The balance is fetched through an inquiry only
 * while the cache still holds the "-1" marker. The list click handler reads accountType and
 * phoneBound, which loadUserInfo and setupActionList set, and refresh reruns both.
 */
package cn.m4399.operate.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.m4399.operate.model.UserInfo;
import cn.m4399.operate.session.SdkEnvironment;
import cn.m4399.operate.ui.widget.NavigationBarView;
import cn.m4399.operate.ui.widget.UserInfoView;
import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.thirdparty.imageloader.core.DisplayImageOptions;
import cn.m4399.recharge.thirdparty.imageloader.core.ImageLoader;
import cn.m4399.recharge.thirdparty.imageloader.core.display.RoundedBitmapDisplayer;
import cn.m4399.recharge.ui.widget.InquiryBar;
import cn.m4399.recharge.ui.widget.MyProgressDialog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterFragment extends Fragment {

	ListView actionList = null;
	UserInfoView userInfoView = null;
	private UserCenterListener listener = null;
	private NavigationBarView navigationBar = null;
	private MyProgressDialog progressDialog = null;
	/**
	 * Cached balance text. "-1" means it has not been fetched, and loadUserInfo starts an inquiry
	 * only while the field still holds that value.
	 */
	private String youbiBalance = "-1";
	/**
	 * The current user's account type, set by loadUserInfo. The list click handler compares it to
	 * choose between a request and a warning toast.
	 */
	private String accountType = "4399";
	/**
	 * Set while building row 0 of the action list and read when that row is clicked.
	 */
	private Boolean phoneBound = false;

	/**
	 * Receives logout and profile clicks, plus the page URLs returned by the bind-phone and
	 * change-password requests.
	 */
	public interface UserCenterListener {
		public void onLogout();

		public void onUserInfoClick();

		public void onBindPhoneResult(String result);

		public void onChangePasswordResult(String result);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the cached balance into the outgoing bundle only after one has been fetched, so
		// the "-1" marker is never written.
		if (!youbiBalance.equals("-1")) {
			outState.putString("youbi_balance", youbiBalance);
		}
		super.onSaveInstanceState(outState);
	}

	// support-v4 r7's Fragment has no onViewStateRestored, so nothing calls this hook.
	public void onViewStateRestored(Bundle savedInstanceState) {
		// Reads a saved balance from the bundle into the field, if the bundle holds one.
		if (savedInstanceState != null) {
			youbiBalance = savedInstanceState.getString("youbi_balance", youbiBalance);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(
				FtnnRes.RLayout("m4399_ope_fragment_usercenter"), container,
				false);

		navigationBar = (NavigationBarView) view
				.findViewById(FtnnRes.RId("usercenter_navigation_bar"));
		navigationBar.setTitle(getString(FtnnRes
				.RString("m4399_ope_usercenter_nav_title")));

		actionList = (ListView) view
				.findViewById(FtnnRes.RId("usercenter_action_list_view"));
		// The list is built before loadUserInfo sets accountType, so the gray or normal rows come
		// straight from the SDK environment rather than from the field.
		setupActionList();

		userInfoView = (UserInfoView) view
				.findViewById(FtnnRes.RId("usercenter_userinfo_view"));
		setupBackButton();
		// loadUserInfo writes into userInfoView, so it must run after that view is found.
		loadUserInfo(getActivity());
		setupUserInfoListener();

		// showProgress and hideProgress skip a null dialog, so the requests still work if they
		// fire before this line.
		progressDialog = MyProgressDialog.create(getActivity(),
				FtnnRes.RStringStr("m4399_ope_loading_page"));
		return view;
	}

	private void loadUserInfo(Context context) {
		UserInfo userInfo = SdkEnvironment.getInstance().getUserInfo();
		String nick = userInfo.getNick();
		String name = userInfo.getName();
		// The nickname falls back to the login name when the nick is empty; if both are empty, the
		// nickname view is left as it was.
		if (!StringUtils.isEmpty(nick)) {
			userInfoView.setNickname(nick);
		} else if (!StringUtils.isEmpty(name)) {
			userInfoView.setNickname(name);
		}
		userInfoView.updateAccountType(userInfo.getAccountType());
		this.accountType = userInfo.getAccountType();

		userInfoView.setUsername(name);

		// Uses the cached balance when one exists, and otherwise queries it.
		if (youbiBalance.equals("-1")) {
			loadYoubiBalance();
		} else {
			userInfoView.setYoubiBalance(youbiBalance);
		}

		// The avatar uses a rounded displayer with 360 as its corner value. It falls back to the
		// default avatar drawable for an empty URI or a failed load, and caches images in memory
		// and on disk.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(360))
				.showImageForEmptyUri(
						FtnnRes.RDrawable("m4399_ope_avatar_default"))
				.showImageOnFail(
						FtnnRes.RDrawable("m4399_ope_avatar_default"))
				.cacheInMemory(true).cacheOnDisk(true).build();
		ImageLoader.getInstance().displayImage(userInfo.getAvatar(),
				userInfoView.getAvatar(), options);
	}

	private void loadYoubiBalance() {
		UserInfo userInfo = SdkEnvironment.getInstance().getUserInfo();
		userInfoView.showInquiry(userInfo.getUid(), userInfo.getAccessToken(),
				SdkEnvironment.getInstance().getGameInfo().getGameUnion(),
				new InquiryBar.OnInquiryFinihsedListener() {
					@Override
					public void onInquiryFinished(boolean successful,
							String retCode, String retMessage) {
						if (successful) {
							// Strips ".00" so whole amounts show without decimals: "12.00" becomes
							// "12", while "12.50" stays as it is. A failed inquiry leaves both the
							// cache and the view unchanged.
							youbiBalance = retMessage.replace(".00", "");
							userInfoView.setYoubiBalance(youbiBalance);
						}
					}
				});
	}

	private void setupBackButton() {
		Button button = (Button) navigationBar
				.findViewById(FtnnRes.RId("back_to_game"));

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Finishes the whole hosting activity rather than removing only this fragment.
				getActivity().finish();
			}
		});
	}

	private void setupUserInfoListener() {
		if (userInfoView != null) {
			userInfoView
					.setSwitchUserListener(new UserInfoView.SwitchUserListener() {
						@Override
						public void onSwitchUser() {
							// Switch-user clicks reach the listener as onUserInfoClick; with no
							// listener they are ignored.
							if (listener != null) {
								listener.onUserInfoClick();
							}
						}
					});
		}
	}

	@SuppressLint("NewApi")
	private void setupActionList() {

		SdkEnvironment sdkEnvironment = SdkEnvironment.getInstance();
		// Any account type other than the default type string counts as non-default. Those rows
		// get a gray_title, and no bind-phone lookup is made.
		Boolean isNotDefaultAccount = !sdkEnvironment.getUserInfo()
				.getAccountType().equals("4399");

		List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
		// Builds exactly three rows whose indices match the click handler's positions: 0 bind
		// phone, 1 change password, 2 logout.
		for (int i = 0; i < 3; ++i) {
			Map<String, Object> data = new HashMap<String, Object>();
			switch (i) {
			case 0: // 绑定手机
				// Non-default accounts show the bind-phone text only as a gray title, and
				// phoneBound keeps whatever value it already had.
				if (isNotDefaultAccount) {
					data.put("gray_title", FtnnRes.RStringStr("m4399_ope_usercenter_action_bind_phone"));
					data.put("title", "");
					data.put("subTitle", "");
				} else {
					data.put(
							"title",
							getString(FtnnRes
									.RString("m4399_ope_usercenter_action_bind_phone")));
					String phone = sdkEnvironment.getUserInfo().getBindPhone();
					// A null or empty bind phone counts as unbound, so the subtitle shows the
					// prompt text instead of a number.
					if (phone != null && !phone.equals("")) {
						phoneBound = true;
						data.put("subTitle", phone);
					} else {
						phoneBound = false;
						data.put(
								"subTitle",
								FtnnRes.RStringStr("m4399_ope_usercenter_action_bind_phone_sub_title"));
					}
				}
				break;
			case 1: // 修改密码
				if (isNotDefaultAccount) {
					data.put("gray_title", FtnnRes.RStringStr("m4399_ope_usercenter_action_change_pwd"));
				} else {
					data.put("title", FtnnRes.RStringStr("m4399_ope_usercenter_action_change_pwd"));
				}
				break;
			case 2: // 退出当前账户
				data.put("title",
						getString(FtnnRes
								.RString("m4399_ope_usercenter_action_logout")));
				break;
			default:
				break;
			}
			dataList.add(data);
		}

		// The keys title, gray_title and subTitle map, in that order, onto the row's title, gray
		// title and subtitle views.
		SimpleAdapter adapter = new SimpleAdapter(getActivity(),
				dataList,
				FtnnRes.RLayout("m4399_ope_view_usercenter_action_list"),
				new String[] { "title", "gray_title", "subTitle"}, new int[] {
						FtnnRes.RId("usercenter_action_item_title"),
						FtnnRes.RId("usercenter_action_item_gray_title"),
						FtnnRes.RId("usercenter_action_item_sub_title"), });
		actionList.setAdapter(adapter);
		actionList.setOverScrollMode(View.OVER_SCROLL_NEVER);
		// The handler reads phoneBound and accountType at click time, so it follows the latest
		// setupActionList and loadUserInfo calls.
		actionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				case 0:
					// A bound phone always gets the already-bound toast. Otherwise only the
					// default account type sends the request; the two other known types each get
					// their own warning, and any other type gets the unknown-account warning.
					if(phoneBound){
						showToast(FtnnRes.RStringStr("m4399_ope_usercenter_action_bind_phone_exist"));
					} else if(accountType.equals("4399")){
						bindPhone();
					} else if(accountType.equals("qq")){
						showToast(FtnnRes.RStringStr("m4399_ope_usercenter_action_unenable_qq_warning"));
					} else if(accountType.equals("weibo")){
						showToast(FtnnRes.RStringStr("m4399_ope_usercenter_action_unenable_sina_weibo_warning"));
					} else {
						showToast(FtnnRes.RStringStr("m4399_ope_usercenter_action_unenable_unknow_account_warning"));
					}
					break;
				case 1:
					if(accountType.equals("4399")){
						changePassword();
					} else if(accountType.equals("qq")){
						showToast(FtnnRes.RStringStr("m4399_ope_usercenter_action_unenable_qq_warning"));
					} else if(accountType.equals("weibo")){
						showToast(FtnnRes.RStringStr("m4399_ope_usercenter_action_unenable_sina_weibo_warning"));
					} else {
						showToast(FtnnRes.RStringStr("m4399_ope_usercenter_action_unenable_unknow_account_warning"));
					}
					break;
				case 2:
					if (listener != null) {
						listener.onLogout();
					}
					break;
				default:
					break;
				}
			}

			// Posts the device data and the user's state. A response whose code is "100" yields a
			// page URL for the listener, and any other code is ignored. A missing JSON field or a
			// failed request shows an error toast.
			private void changePassword() {
				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				params.put("device", SdkEnvironment.getInstance()
						.getDeviceJson());
				params.put("state", SdkEnvironment.getInstance().getUserInfo()
						.getState());
				params.put("topbar", "true");
				client.post(
						"https://m.gameapi.example/openapi/oauth-ChangePassword.html",
						params, new JsonHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject response) {
								try {
									String code = response.getString("code");

									if (code.equals("100")) {
										String url = response.getString("result");
										listener.onChangePasswordResult(url);
									}
								} catch (JSONException e) {
									showToast(FtnnRes
											.RStringStr("m4399_ope_error_known"));
								}
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
								showToast(FtnnRes
										.RStringStr("m4399_ope_error_known"));
							}

							// The dialog spans the request: shown in onStart, dismissed in
							// onFinish.
							@Override
							public void onStart() {
								super.onStart();
								showProgress();
							}

							@Override
							public void onFinish() {
								hideProgress();
								super.onFinish();
							}
						});
			}

			// Same flow as changePassword, but against the bind-phone endpoint, and the returned
			// URL is reported through onBindPhoneResult.
			private void bindPhone() {
				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				params.put("device", SdkEnvironment.getInstance()
						.getDeviceJson());
				params.put("state", SdkEnvironment.getInstance().getUserInfo()
						.getState());
				params.put("topbar", "true");
				client.post(
						"https://m.gameapi.example/openapi/oauth-BindPhone.html",
						params, new JsonHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject response) {
								try {
									String code = response.getString("code");

									if (code.equals("100")) {
										String url = response.getString("result");
										listener.onBindPhoneResult(url);
									}
								} catch (JSONException e) {
									showToast(FtnnRes
											.RStringStr("m4399_ope_error_known"));
								}
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
								showToast(FtnnRes
										.RStringStr("m4399_ope_error_known"));
							}

							@Override
							public void onStart() {
								super.onStart();
								showProgress();
							}

							@Override
							public void onFinish() {
								hideProgress();
								super.onFinish();
							}
						});
			}
		});
	}

	public void setListener(UserCenterListener listener) {
		this.listener = listener;
	}

	/**
	 * Rebuilds every user-dependent view. The balance is queried again even when a cached value
	 * exists, and setupActionList works out phoneBound again.
	 */
	public void refresh() {
		loadUserInfo(getActivity());
		loadYoubiBalance();
		setupActionList();
	}

	private void showProgress() {
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	private void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void showToast(String text) {
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	}
}
