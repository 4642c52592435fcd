/*
 * Holds one logged-in user's account data, built from separate values, from a login JSON result,
 * or from a Parcel. Account types given to the setter are folded to "4399", "qq", "weibo" or
 * "unknow". The Parcel constructor and writeToParcel handle the ten string fields in one fixed
 * order, and CREATOR connects them so Android can send the object between components. toUser
 * exposes a smaller public User.
 */
package cn.m4399.operate.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import cn.m4399.operate.User;
import cn.m4399.operate.session.SdkEnvironment;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

public class UserInfo implements Parcelable {

	private String state;
	private String code;
	private String name;
	private String nick;
	private String uid;
	private String bindPhone;
	private String server;
	private String avatar;
	private String accessToken;
	private String accountType;

	/**
	 * Goes through the setters, so accountType is normalized here. A null accountType throws,
	 * because normalizeType calls toLowerCase on it.
	 */
	public UserInfo(String state, String code, String name, String nick,
			String uid, String bindPhone, String server, String avatar,
			String accessToken, String accountType) {
		setState(state);
		setCode(code);
		setName(name);
		setNick(nick);
		setUid(uid);
		setBindPhone(bindPhone);
		setServer(server);
		setAvatar(avatar);
		setAccessToken(accessToken);
		setAccountType(accountType);
	}

	/**
	 * JSONObject result { state: "", uid: "", nick: "", bindedphone: "",
	 * username: "", access_token: "", code: "", avatar_middle: "" }
	 */
	public UserInfo(JSONObject resultObj, String server) {
		this.state = resultObj.optString("state");
		this.code = resultObj.optString("code");
		// For a field that is missing or JSON null, the isNull check stores an empty string
		// instead of the text optString would return for a null value. state, code, uid and
		// access_token have no such check.
		this.name = resultObj.isNull("username") ? ""
				: resultObj.optString("username");
		this.nick = resultObj.isNull("nick") ? ""
				: resultObj.optString("nick", "");
		this.uid = resultObj.optString("uid");
		this.bindPhone = resultObj.isNull("bindedphone") ? ""
				: resultObj.optString("bindedphone");
		this.avatar = resultObj.isNull("avatar_middle") ? ""
				: resultObj.optString("avatar_middle");
		this.accessToken = resultObj.optString("access_token");
		// The account type is not in the JSON. It is copied from the user the SdkEnvironment
		// currently holds, without going through normalizeType, so that user must already exist.
		this.accountType = SdkEnvironment.getInstance().getUserInfo()
				.getAccountType();

		// The server is supplied by the caller and does not come from the JSON.
		this.server = server;
	}

	/**
	 * The match ignores case, for example "QQ" becomes "qq". Any other value becomes "unknow", and
	 * null throws.
	 */
	@SuppressLint("DefaultLocale")
	private String normalizeType(String tp) {
		if (tp.toLowerCase().equals("4399")) {
			return "4399";
		} else if (tp.toLowerCase().equals("qq")) {
			return "qq";
		} else if (tp.toLowerCase().equals("weibo")) {
			return "weibo";
		} else {
			return "unknow";
		}
	}

	/**
	 * The fields must be read in exactly the order writeToParcel writes them. Otherwise every
	 * later field would get the wrong value.
	 */
	public UserInfo(Parcel in) {
		state = in.readString();
		code = in.readString();
		name = in.readString();
		nick = in.readString();
		uid = in.readString();
		bindPhone = in.readString();
		server = in.readString();
		avatar = in.readString();
		accessToken = in.readString();
		accountType = in.readString();
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getBindPhone() {
		return bindPhone;
	}

	public void setBindPhone(String bindPhone) {
		this.bindPhone = bindPhone;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	/**
	 * Only uid, name, nick and state are carried over. The token, phone, avatar, server, code and
	 * account type are not.
	 */
	public User toUser() {
		return new User(uid, name, nick, state);
	}

	/**
	 * @return the avatar
	 */
	public String getAvatar() {
		return avatar;
	}

	/**
	 * @param avatar
	 *            the avatar to set
	 */
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	/**
	 * @return the accessToken
	 */
	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * @param accessToken
	 *            the accessToken to set
	 */
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * @return the accountType
	 */
	public String getAccountType() {
		// When StringUtils.isEmpty reports the value empty, for example after the Parcel or JSON
		// constructors stored one, callers receive "unknow" instead.
		if (StringUtils.isEmpty(accountType)) {
			return "unknow";
		}
		return accountType;
	}

	/**
	 * @param accountType
	 *            the accountType to set
	 */
	public void setAccountType(String accountType) {
		// Stores the normalized form, so a getter never returns raw casing such as "Weibo".
		this.accountType = normalizeType(accountType);
	}

	public String toString() {
		StringBuilder userInfo = new StringBuilder();
		userInfo.append("UserInfo: [").append(getState()).append(", ")
				.append(getCode()).append(", ").append(getName()).append(", ")
				.append(getNick()).append(", ").append(getUid()).append(", ")
				.append(getBindPhone()).append(", ").append(getServer())
				.append(", ").append(getAvatar()).append(", ")
				.append(getAccessToken()).append(",").append(getAccountType())
				.append("]");

		return userInfo.toString();
	}

	@Override
	public int describeContents() {
		// 0 because the object holds only strings and no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here defines the Parcel format read back by the Parcel constructor. Any field
		// added must be added in the same position in both places.
		dest.writeString(state);
		dest.writeString(code);
		dest.writeString(name);
		dest.writeString(nick);
		dest.writeString(uid);
		dest.writeString(bindPhone);
		dest.writeString(server);
		dest.writeString(avatar);
		dest.writeString(accessToken);
		dest.writeString(accountType);
	}

	/**
	 * Android looks up this static field by name to rebuild UserInfo objects and arrays from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {

		@Override
		public UserInfo createFromParcel(Parcel source) {
			return new UserInfo(source);
		}

		@Override
		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}
	};

}
