/*
 * Keeps up to five recent login account names, newest first, as one comma-joined string under the
 * key "accounts" in a PropertyUtils store. init must run before any other instance method, because
 * the store is null until then. Each call rereads and rewrites the whole string.
 */
package cn.m4399.operate.session;

import android.content.Context;

import cn.m4399.recharge.utils.common.PropertyUtils;

/**
 * 用户的登陆账号存储和获取
 * 
 * 仅存储一个字符串
 * 
 */
public class AccountStore {

	private static AccountStore instance;

	private PropertyUtils properties;

	private AccountStore() {

	}

	public static AccountStore getInstance() {
		synchronized (AccountStore.class) {
			if (instance == null) {
				instance = new AccountStore();
			}
		}
		return instance;
	}

	public AccountStore init(Context context) {
		properties = new PropertyUtils(context, "ope_sdk", "accounts");
		return this;
	}

	public void addAccount(String account) {
		String[] accounts = getAccounts();
		if (accounts == null) {
			saveAccounts(account);
		} else {
			String str = account;
			int count = 0;
			// The new account goes first, followed by at most four older names other than itself.
			// For example, a stored "b,a,c" plus "a" becomes "a,b,c".
			for (int i = 0; i < accounts.length; i++) {
				// 保留最前面 5 个账号
				if (!(account.equals(accounts[i])) && count < 4) {
					str = str + "," + accounts[i];
					count++;
				}
			}
			saveAccounts(str);
		}
	}

	public boolean removeAccount(String account) {
		String[] accounts = getAccounts();
		if (accounts == null) {
			return false;
		}

		int pos = -1;
		String str = "";
		for (int i = 0; i < accounts.length; i++) {
			if (account.equals(accounts[i])) {
				pos = i;
			} else {
				if (str.length() != 0) {
					str = str + "," + accounts[i];
				} else {
					str = accounts[i];
				}
			}
		}
		// This write happens even when nothing matched. Removing the only name stores "", which
		// getAccounts then splits into one empty entry.
		saveAccounts(str);
		if (pos != -1) {
			return true;
		}
		return false;
	}

	private void saveAccounts(String strAccounts) {
		properties.setProperty("accounts", strAccounts);
	}

	public String[] getAccounts() {
		String str = properties.getProperty("accounts", null);
		if (str == null) {
			return null;
		}

		String[] accounts = str.split(",");
		return accounts;
	}

	public String getRawAccounts() {
		return properties.getProperty("accounts");
	}
}
