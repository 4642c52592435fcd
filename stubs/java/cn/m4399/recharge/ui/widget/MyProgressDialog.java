/*
 * Stand-in for the recharge library's progress dialog: a ProgressDialog, the newest one kept as the
 * shared one.
 */
package cn.m4399.recharge.ui.widget;

import android.app.ProgressDialog;
import android.content.Context;

public class MyProgressDialog extends ProgressDialog {
    private static MyProgressDialog shared;

    private MyProgressDialog(Context context, String message) {
        super(context);
        setMessage(message);
        setCancelable(false);
    }

    public static MyProgressDialog create(Context context, String message) {
        shared = new MyProgressDialog(context, message);
        return shared;
    }

    public void showDialog() {
        if (!isShowing()) {
            show();
        }
    }

    public void hideDialog() {
        if (isShowing()) {
            dismiss();
        }
    }

    public static void destroy() {
        if (shared != null) {
            shared.hideDialog();
            shared = null;
        }
    }
}
