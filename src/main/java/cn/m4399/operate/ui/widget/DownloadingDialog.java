/*
 * Shows the download of a game upgrade with its percent, megabytes received and speed, refreshed
 * once a second. Calls must run in order: showDownloading inflates the progress view, start
 * creates the byte counters and schedules the timer, the downloader reports totals through
 * updateDownloaded, and stop cancels the timer and dismisses. The timer thread only posts a
 * message, and the handler updates the views on the thread that built the dialog.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.model.GameUpgradeInfo;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 游戏下载时的弹出框
 */
public class DownloadingDialog extends CommonDialog {
  private Timer timer;

  /**
   * This is a single task instance, and a TimerTask can be scheduled only once, so start works
   * once per dialog.
   */
  private TimerTask timerTask = new TimerTask() {

    @Override
    public void run() {
      mHandler.sendEmptyMessage(0);
    }
  };

  private Handler mHandler = new Handler(new Handler.Callback() {

    @Override
    public boolean handleMessage(Message msg) {
      if (msg.what == 0) {
        refresh();
        // Moving the baseline up after each refresh makes the next speed the bytes received during
        // the following tick.
        startBytes.set(currentBytes.get());
      }
      return false;
    }
  });

  private long totalBytes;
  private AtomicLong startBytes;
  private AtomicLong currentBytes;

  private String totalSizeText;

  private View downloadingView;
  ProgressBar progressBar;

  public DownloadingDialog(Context context) {
    super(context);
    setCanceledOnTouchOutside(false);
  }

  public void showDownloading(GameUpgradeInfo updateInfo) {
    showDialog(buildDialogData(updateInfo));

    final LinearLayout contentLayout = (LinearLayout) contentView
        .findViewById(FtnnRes.RId("dialog_content"));
    int contentLayoutId = FtnnRes.RLayout("m4399_ope_dialog_downloading_item");
    downloadingView = LayoutInflater.from(mContext).inflate(contentLayoutId, null);
    contentLayout.addView(downloadingView);
  }

  private DialogParams buildDialogData(GameUpgradeInfo updateInfo) {
    if (updateInfo.isPatchUpgrade()) {
      totalSizeText = updateInfo.getPatchSize();
      // The patch size is a string in megabytes; for example "12.5" gives 12.5 * 1024 * 1024 =
      // 13107200 bytes.
      totalBytes = (long) (Double.valueOf(totalSizeText) * 1024 * 1024);
    } else {
      totalBytes = updateInfo.getSizeByte();
      totalSizeText = updateInfo.getSize();
    }
    String title = FtnnRes.RStringStr("m4399_ope_dialog_update_title");
    String message = FtnnRes.RStringStr("m4399_ope_dialog_downloding_msg");
    String cancel = FtnnRes.RStringStr("m4399_ope_cancel");
    DialogParams dParams = new DialogParams();
    dParams.buttons = new String[] {
      cancel
    };
    dParams.cancelable = !updateInfo.isCompel();
    dParams.message = message;
    dParams.title = String.format(title, updateInfo.getVersion());
    return dParams;
  }

  public void start() {
    startBytes = new AtomicLong(0l);
    currentBytes = new AtomicLong(0l);
    updateSpeedText();
    updateSizeText();

    progressBar = (ProgressBar) downloadingView.findViewById(FtnnRes.RId("dialog_progress_bar"));
    progressBar.setMax(100);
    updateProgressBar();

    timer = new Timer();
    // The first refresh comes after 100 ms and then every 1000 ms, so dividing by 1024 alone gives
    // KB/s.
    timer.schedule(timerTask, 100, 1000);
  }

  public void updateDownloaded(long totalBytesCurrent) {
    // The first report after start becomes the baseline, so bytes already present from a resumed
    // download, for example 3145728, are not counted as speed.
    if (startBytes.get() == 0) {
      startBytes.set(totalBytesCurrent);
    }
    currentBytes.set(totalBytesCurrent);
  }

  public void stop() {
    timer.cancel();
    timer = null;
    dismiss();
  }

  private void refresh() {
    updateProgressBar();
    updateSizeText();
    updateSpeedText();
  }

  private void updateProgressBar() {
    progressBar = (ProgressBar) downloadingView.findViewById(FtnnRes.RId("dialog_progress_bar"));
    // The progress is an integer percent; 5242880 of 20971520 bytes gives 524288000 / 20971520 =
    // 25. totalBytes must be nonzero or this divides by zero.
    progressBar.setProgress((int) (currentBytes.longValue() * 100l / totalBytes));
  }

  /**
   * Locale.US keeps a dot as the decimal separator, and the total is the size string as given.
   */
  private void updateSizeText() {
    ((TextView) downloadingView.findViewById(FtnnRes.RId("tv_download_size")))
        .setText(String.format(Locale.US, "%.2fM/%sM", currentBytes.doubleValue() / 1024 / 1024,
            totalSizeText));
  }

  private void updateSpeedText() {
    double speed = (currentBytes.doubleValue() - startBytes.doubleValue()) / 1024;
    // The speed is clamped to zero when currentBytes falls below the baseline.
    if (speed < 0) {
      speed = 0d;
    }
    ((TextView) downloadingView.findViewById(FtnnRes.RId("tv_download_status")))
        .setText(String.format("%.0f KB/s", speed));
  }

  public void setRetryListener(final RetryListener retryListener) {
    leftButton.setVisibility(View.GONE);
    leftListener = null;
    // Retry is bound only when the right button was hidden; if the button is already visible, its
    // existing click listener is kept.
    if (rightButton.getVisibility() == View.GONE) {
      rightButton.setVisibility(View.VISIBLE);
      rightButton.setText(FtnnRes.RStringStr("m4399_ope_retry"));
      rightButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          FtnnLog.d("DialogLoading", "onPositive btn click in Loading dialog");
          retryListener.onRetry();
        }
      });
    }
  }

  public interface RetryListener {
    public void onRetry();
  }
}
