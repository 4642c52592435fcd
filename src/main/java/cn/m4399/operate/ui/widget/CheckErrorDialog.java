/*
 * Builds and shows a one-button error dialog as soon as it is constructed. The title, close label
 * and message come from string resources looked up by name, with the result code and message
 * formatted into them. The button only dismisses the dialog.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;

import cn.m4399.recharge.utils.common.FtnnRes;

public class CheckErrorDialog extends CommonDialog {

  public CheckErrorDialog(Context context, int code, String msg) {
    super(context);

    showDialog(buildErrorData(code, msg), null, new LeftClickListener() {
      @Override
      public void onLeftClick() {
        dismiss();
      }
    });
  }

  private DialogParams buildErrorData(int code, String msg) {
    final String title = getString("m4399_ope_check_error");
    final String close = getString("m4399_ope_close");
    DialogParams params = new DialogParams();
    params.title = title;
    params.buttons = new String[] {close};
    params.logoRes = FtnnRes.RDrawable("m4399_ope_account_type_sina_weibo");
    // The message has two lines: the code filled into one format string and the message filled
    // into another.
    params.message = String.format(getString("m4399_ope_result_code"), code) + "\n"
        + String.format(getString("m4399_ope_result_msg"), msg);
    return params;
  }

  private String getString(String str) {
    return FtnnRes.RStringStr(str);
  }
}
