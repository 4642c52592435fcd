/*
 * Asks whether to quit the game, offering either the forum ("game circle") or a stay-in-game
 * choice, and reports the choice through OnQuitGameListener. The constructor picks the variant
 * once: a forum id of 0 hides the forum, turns the second button into a stay button and hides the
 * close icon. showQuitDialog stores the listener, inflates the layout and binds the views and
 * clicks; it does not call show(). Opening the forum sends an explicit intent with account extras
 * to the game center app, or falls back to an in-app web page when no activity matches.
 */
package cn.m4399.operate.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.session.SdkEnvironment;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

public class QuitDialog extends Dialog {
  private final String TAG = "DialogQuitPopWindow";

  protected Context mContext;

  /**
   * This flag is fixed at construction, and both initViews and the second button's click handler
   * branch on it.
   */
  private boolean showGameCircle = true;
  protected TextView titleView, messageView;
  protected Button quitButton, gameCircleButton;
  protected ImageView closeButton;

  protected View contentView;

  protected OperateCenter.OnQuitGameListener quitListener;

  public QuitDialog(Context context) {
    super(context, FtnnRes.RStyle("m4399DialogStyle"));
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    mContext = context;
    if (SdkEnvironment.getInstance().getGameInfo().getForumId() == 0) {
      showGameCircle = false;
    }
  }

  @Override
  public void setContentView(int layoutResID) {
    // Layout ids are ignored; the inflated view is set in init()
  }

  private void init() {
    contentView =
        LayoutInflater.from(mContext).inflate(
            FtnnRes.RLayout("m4399_ope_dialog_quit_window"),
            null);
    // This call resolves to the View overload, which the int override above does not affect.
    setContentView(contentView);
  }

  public void showQuitDialog(OperateCenter.OnQuitGameListener quitListener) {
    this.quitListener = quitListener;
    init();
    initViews();
  }

  protected void initViews() {
    quitButton =
        (Button) contentView.findViewById(FtnnRes.RId("btn_dialog_quit_game"));
    gameCircleButton =
        (Button) contentView.findViewById(FtnnRes.RId("btn_dialog_go_gamecircle"));
    closeButton =
        (ImageView) contentView.findViewById(FtnnRes.RId("iv_dialog_title_close"));

    titleView =
        (TextView) contentView.findViewById(FtnnRes.RId("tv_dialog_title"));
    messageView =
        (TextView) contentView.findViewById(FtnnRes.RId("tv_dialog_msg"));

    if (showGameCircle) {
      messageView.setText(Html
          .fromHtml("<font color='#74C956'>4399游戏圈</font>是最热门的游戏讨论社区，礼包攻略应有尽有，惊喜不断，快点来看~"));
    } else {
      gameCircleButton.setText("留在游戏");
      closeButton.setVisibility(View.GONE);
      messageView.setText(Html.fromHtml("<font color='#74C956'>留在游戏</font>，享受更多精彩游戏内容"));
    }
    titleView.setText("你要退出游戏吗？");
    bindQuitClick();
    bindGameCircleClick();
    bindCloseClick();

  }

  private void bindQuitClick() {
    quitButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Quitting reports true before dismissing, so quitListener must already have been set by
        // showQuitDialog.
        quitListener.onQuitGame(true);
        dismiss();
      }
    });
  }

  private void bindGameCircleClick() {
    gameCircleButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (showGameCircle) {
          openGameCircle();
          dismiss();
        } else {
          dismiss();
        }
        // Both branches dismiss the dialog, and either way the listener receives false.
        quitListener.onQuitGame(false);
      }
    });

  }

  private void bindCloseClick() {
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Close only dismisses the dialog and does not call the listener.
        dismiss();
      }
    });
  }

  public void openGameCircle() {
    // This uses the application context, so each activity started from here needs
    // FLAG_ACTIVITY_NEW_TASK.
    Context context = OperateCenter.getInstance().getConfig().getAppContext();
    Intent intent = new Intent("com.m4399.gamecenter.action.FORUMS_DETAILS");
    // 只交给游戏中心，账号令牌不给其他应答该动作的应用
    intent.setPackage("com.m4399.gamecenter");
    // Zero matching activities means no installed app under that package handles this action, so
    // the web page is opened instead.
    if (context.getPackageManager()
        .queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS).size() == 0) {
      // mContext must be an Activity for this cast to work, and both branches end in openWebPage.
      if (mContext != null && !((Activity) mContext).isFinishing()) {
        openGameCircleOrWeb(context);
      } else {
        openWebPage(context);
      }
      Toast.makeText(context, "【DEBUG】您还没有安装最新版游戏盒", Toast.LENGTH_LONG).show();
    } else {
      SdkEnvironment sdkEnv = SdkEnvironment.getInstance();
      FtnnLog.d(TAG, "Forcums ID " + sdkEnv.getGameInfo().getForumId());
      FtnnLog.d(TAG, "uid " + sdkEnv.getUserInfo().getUid());
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra("forums_id", sdkEnv.getGameInfo().getForumId());
      intent.putExtra("client_id", sdkEnv.getGameInfo().getClientId());
      intent.putExtra("uid", sdkEnv.getUserInfo().getUid());
      intent.putExtra("access_token", sdkEnv.getUserInfo().getAccessToken());
      context.startActivity(intent);
    }
  }

  private void openGameCircleOrWeb(Context context) {
    openWebPage(context);
  }

  private void openWebPage(Context ctx) {
    Intent intent = new Intent(ctx, CustomWebActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // The web fallback loads the store URL from SdkEnvironment in CustomWebActivity.
    intent.putExtra("custom.web.url", SdkEnvironment.getInstance().getStoreUrl());
    ctx.startActivity(intent);
  }
}
