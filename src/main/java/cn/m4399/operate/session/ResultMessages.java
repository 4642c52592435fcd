/*
 * Maps integer result codes for network, login, logout, update and pay outcomes to message
 * strings. The strings are resolved by resource name through FtnnRes once, when the class is first
 * loaded. Callers read messages.get(code), and a code with no entry yields null.
 */
package cn.m4399.operate.session;

import android.util.SparseArray;

import cn.m4399.recharge.utils.common.FtnnRes;

public class ResultMessages {

	/* 结果码对应的提示信息 */
	public static SparseArray<String> messages = new SparseArray<String>();

	static {
		// 1. 网络
		messages.put(-2,
				FtnnRes.RStringStr("m4399_ope_no_network"));

		// 2. 登录
		messages.put(16,
				FtnnRes.RStringStr("m4399_ope_login_success"));
		messages.put(19,
				FtnnRes.RStringStr("m4399_ope_login_failed_error_known"));
		messages.put(17,
				FtnnRes.RStringStr("m4399_ope_sdk_login_failed_unable_access_oauth2"));
		messages.put(18,
				FtnnRes.RStringStr("m4399_ope_login_failed_user_cancelled"));

		// 3. 注销
		messages.put(32,
				FtnnRes.RStringStr("m4399_ope_logout_success"));
		messages.put(33,
				FtnnRes.RStringStr("m4399_ope_logout_failed_repeated"));
		// The logout not-logged-in case is keyed 2, outside the 32 to 35 block used for the other
		// logout results.
		messages.put(2,
				FtnnRes.RStringStr("m4399_ope_logout_failed_not_logging"));
		messages.put(35,
				FtnnRes.RStringStr("m4399_ope_logout_failed_error_unknown"));

		// 4. 升级
		messages.put(48,
				FtnnRes.RStringStr("m4399_ope_sdk_update_success"));
		messages.put(49,
				FtnnRes.RStringStr("m4399_ope_update_result_no_update"));
		messages.put(50,
				FtnnRes.RStringStr("m4399_ope_update_result_user_canclled"));
		messages.put(51,
				FtnnRes.RStringStr("m4399_ope_update_result_update_now"));
		messages.put(52,
				FtnnRes.RStringStr("m4399_ope_update_result_download_success"));
		messages.put(53,
				FtnnRes.RStringStr("m4399_ope_update_result_check_error"));
		messages.put(54,
				FtnnRes.RStringStr("m4399_ope_update_result_download_error"));

		// 5. 支付
		messages.put(66,
				FtnnRes.RStringStr("m4399_ope_pay_failed_init_error"));
		// Only 66 and 68 are mapped for pay, so other pay codes get null. The strings are fixed at
		// class load and do not follow later locale changes.
		messages.put(68,
				FtnnRes.RStringStr("m4399_ope_pay_failed_fetch_token"));

	}
}
