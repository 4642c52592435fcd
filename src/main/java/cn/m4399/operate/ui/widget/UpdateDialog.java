/*
 * Shows a game update prompt with the version, upload date and size. It offers "next time" plus
 * either update or install, depending on whether the APK is already downloaded. showUpdateDialog
 * builds the content, and then showForced or showOptional displays it; the forced form hides the
 * left button and disables cancel. For compulsory updates, pressing back twice within two seconds
 * exits the process.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.model.GameUpgradeInfo;
import cn.m4399.recharge.utils.common.FtnnRes;

public class UpdateDialog extends CommonDialog {
  private GameUpgradeInfo updateInfo;

  private int backPressCount = 0;

  /**
   * The handler is bound to the looper of the constructing thread, which is where the exit check
   * runs.
   */
  Handler mHandler = new Handler();

  // Exits the process when back is pressed again before an earlier check runs
  private Runnable exitCheckRunnable = new Runnable() {

    private int runCount = 0;

    @Override
    public void run() {
      runCount++;
      // Each run pairs with one press. For example, presses at 0 s and 1 s make backPressCount 2,
      // and the run at 2 s sees runCount 1, so the process exits. A single press gives 1 == 1, and
      // nothing happens.
      if (backPressCount != runCount) {
        System.exit(0);
      }
    }
  };

  public UpdateDialog(Context context) {
    super(context);
    setCanceledOnTouchOutside(false);
  }

  private void showUpdate(GameUpgradeInfo updateInfo) {
    this.updateInfo = updateInfo;

    String updateButton;
    String updateTitle;
    if (updateInfo.isLocalApkExists()) {
      updateButton = "m4399_ope_install_now";
      updateTitle = "m4399_ope_dialog_install_title";
    } else {
      updateButton = "m4399_ope_update_now";
      updateTitle = "m4399_ope_dialog_update_title";
    }

    DialogParams dParams = new DialogParams();
    dParams.title = String.format(FtnnRes.RStringStr(updateTitle), updateInfo.getVersion());
    dParams.message = updateInfo.getUpdateInfo();
    String positiveButton = FtnnRes.RStringStr(updateButton);
    String neutralButton = FtnnRes.RStringStr("m4399_ope_action_next_time");
    dParams.buttons = new String[] {
        neutralButton, positiveButton
    };

    showDialog(dParams);

    final LinearLayout contentLayout =
        (LinearLayout) contentView.findViewById(FtnnRes.RId("dialog_content"));
    int contentLayoutId = FtnnRes.RLayout("m4399_ope_dialog_update_content");
    View contentView = LayoutInflater.from(mContext).inflate(contentLayoutId, null);
    contentLayout.addView(contentView);

    bindUpdateInfo(contentView, updateInfo);
  }

  private void bindUpdateInfo(View contentView, GameUpgradeInfo updateInfo) {
    TextView vupdateTime =
        (TextView) contentView
            .findViewById(FtnnRes.RId("m4399_ope_dialog_update_time"));
    TextView vupdateSize =
        (TextView) contentView.findViewById(FtnnRes.RId("dialog_content_size"));
    TextView vupdateSizeOrigin =
        (TextView) contentView.findViewById(FtnnRes.RId("dialog_content_size_original"));

    vupdateTime.setText(String.format(
        FtnnRes.RStringStr("m4399_ope_dialog_update_time"),
        updateInfo.getUploadDate()));

    boolean isPatchUpgrade = updateInfo.isPatchUpgrade();
    // Sizes are numeric strings in megabytes parsed with Float.valueOf, so a non-numeric value
    // throws NumberFormatException.
    float updateSize =
        Float.valueOf(isPatchUpgrade ? updateInfo.getPatchSize() : updateInfo.getSize());

    if (isPatchUpgrade) {
      float originSize = Float.valueOf(updateInfo.getSize());
      CharSequence formatedSize = String.format("(%.1fM)", originSize);
      SpannableString ss = new SpannableString(formatedSize);
      // Only the number is struck through: for "(120.5M)", which has length 8, indices 1 to 7
      // cover "120.5M" and leave the parentheses plain.
      ss.setSpan(new StrikethroughSpan(), 1, formatedSize.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      vupdateSizeOrigin.setText(ss);
    }

    String strUpdateSize = "%.1fM";
    if (updateInfo.isLocalApkExists()) {
      strUpdateSize = "%.1fM(下载完成)";
    }
    vupdateSize.setText(String.format(strUpdateSize, updateSize));
  }

  public void showUpdateDialog(GameUpgradeInfo updateInfo) {
    showUpdate(updateInfo);
  }

  public void showForced() {
    leftButton.setVisibility(View.GONE);
    // Touch-outside cancel is already off from the constructor, so this also blocks cancelling
    // with the back key.
    setCancelable(false);
    show();
  }

  public void showOptional() {
    leftButton.setVisibility(View.VISIBLE);
    show();
  }

  @Override
  public void onBackPressed() {
    if (updateInfo != null && updateInfo.isCompel()) {
      Toast.makeText(mContext, FtnnRes.RStringStr("m4399_ope_update_force_hint"),
          Toast.LENGTH_SHORT).show();
      backPressCount++;
      // The same runnable can be queued several times, and each copy runs and advances runCount.
      mHandler.postDelayed(exitCheckRunnable, 2000);
    }
    // super.onBackPressed is still called, but it does not close a forced dialog that is not
    // cancelable.
    super.onBackPressed();
  }
}
