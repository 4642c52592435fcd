/*
 * Runs an in-game floating assistant: a small button window shown over a host activity, and an
 * expanded panel popup placed beside that button. It also opens outside screens: another app's
 * detail, gift, strategy and forum pages, a web store page, and a user center. setPopActivity must
 * supply the host activity before showPopWindow or showExpandView can draw anything. showPopWindow
 * snaps the button to a screen edge, taken from saved coordinates or from the configured default
 * side. showExpandView sizes the panel, picks a background for the side and places it next to the
 * anchor. destroy closes both windows and drops the singleton.
 */
package cn.m4399.operate.control.popwindow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.session.SdkEnvironment;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.widget.AssistExpandView;
import cn.m4399.operate.ui.widget.CommonDialog;
import cn.m4399.operate.ui.widget.SDKPopContentView;
import cn.m4399.operate.ui.widget.SDKPopContentView.Side;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public class PopWindowAssistant {

    /**
     * Lazily created singleton; destroy sets it back to null, so the next getInstance builds a
     * fresh instance with no activity, windows, preferences or config.
     */
    private static PopWindowAssistant instance = null;

    /**
     * Host activity of the game. Null or finishing means "not in game": launchAction then skips
     * the dialog, and showPopWindow logs and returns. It is also the dialog context and the window
     * the screenshot and panels are drawn from.
     */
    private Activity activity;
    // 展示的PopupWindow
    private PopupWindow popupWindow;
    // 悬浮的按钮
    private AssistPopWindow assistWindow;
    // 显示的主view
    private View expandView;

    /**
     * Assigned only in showPopWindow's in-game branch, so getPreferences returns null until the
     * button has been shown once.
     */
    private SharedPreferences preferences;

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Bound to the panel only when initExpandView first builds expandView; setting it after that
     * does not rebind the existing view.
     */
    private JSONObject config = null;

    /**
     * Synchronized so concurrent first calls still create only one instance.
     */
    public static synchronized PopWindowAssistant getInstance() {
        if (instance == null) {
            instance = new PopWindowAssistant();
        }
        return instance;
    }

    /**
     * 打开游戏的详情页 跳转到游戏详情
     */
    public void openGameDetails() {
        launchAction("com.m4399.gamecenter.action.GAME_DETAILS", SdkEnvironment
                .getInstance().getGameInfo().getName());
    }

    /**
     * 打开游戏的礼包页面 跳转到游戏礼包
     */
    public void openGameGift() {
        launchAction("com.m4399.gamecenter.action.GAME_GIFT", SdkEnvironment
                .getInstance().getGameInfo().getName());
    }

    /**
     * 打开游戏的攻略页面 跳转到游戏攻略
     *
     */
    public void openGameStrategy() {

        launchAction("com.m4399.gamecenter.action.GAME_STRATEGY", SdkEnvironment
                .getInstance().getGameInfo().getName());
    }

    /**
     * 打开游戏的论坛页面 跳转到游戏讨论区
     */
    public void openForumsDetails() {

        launchAction("com.m4399.gamecenter.action.FORUMS_DETAILS",
                SdkEnvironment.getInstance().getGameInfo().getName());

    }

    /**
     * @param action 意图action
     * @param gamename 游戏名
     */
    public void launchAction(String action, String gamename) {
        // Uses the application context rather than the activity, so this works with no activity
        // set; that is why FLAG_ACTIVITY_NEW_TASK is needed below.
        final Context context = OperateCenter.getInstance().getConfig().getAppContext();
        Intent intent = new Intent(action);
        // 只交给游戏中心，账号令牌不给其他应答该动作的应用
        intent.setPackage("com.m4399.gamecenter");

        // 过滤器列表为空,游戏中心不存在
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(
                intent, PackageManager.GET_INTENT_FILTERS);
        // An empty list means no activity in the target package answers the action. With a live
        // game activity the user gets a download prompt; otherwise the store web page opens
        // directly.
        if (resolveInfoList.size() == 0) {
            if(activity != null && !activity.isFinishing()){   // 游戏中存在的情况
                // 提示下载游戏中心
                showDownloadDialog(context);
            }else{ // 非游戏当中的情况
                openCustomWebPage(context);
            }
            // Shown in both branches above, right after the dialog or web page is started.
            Toast.makeText(context, "【DEBUG】您还没有安装最新版游戏盒", Toast.LENGTH_LONG).show();
            return;
        }

        SdkEnvironment sdkEnvironment = SdkEnvironment.getInstance();
        FtnnLog.d("PopWindowAssitant","game_id "+ sdkEnvironment.getGameInfo().getGameId());
        FtnnLog.d("PopWindowAssitant","client_id "+ sdkEnvironment.getGameInfo().getClientId());
        FtnnLog.d("PopWindowAssitant","uid "+ sdkEnvironment.getUserInfo().getUid());
        FtnnLog.d("PopWindowAssitant","access_token <hidden>");

        // Required because startActivity is called on a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Extras the receiving app reads: forum id, game id, client id, user id and the access
        // token. setPackage above limits delivery to that package.
        intent.putExtra("forums_id", SdkEnvironment.getInstance().getGameInfo().getForumId());
        intent.putExtra("game_id", sdkEnvironment.getGameInfo().getGameId());
        intent.putExtra("client_id", sdkEnvironment.getGameInfo().getClientId());
        intent.putExtra("uid", sdkEnvironment.getUserInfo().getUid());
        intent.putExtra("access_token", sdkEnvironment.getUserInfo().getAccessToken());

        context.startActivity(intent);
    }

    private void showDownloadDialog(final Context context) {
        // Built on the activity, so this is only reached when activity is non-null and not
        // finishing.
        final CommonDialog dialog = new CommonDialog(activity);
        CommonDialog.DialogParams dialogParams = new CommonDialog.DialogParams();

        dialogParams.title = FtnnRes.RStringStr("m4399_ope_warnning");
        dialogParams.message = String
                .format(FtnnRes.RStringStr("m4399_ope_pop_circle_warnning_msg"), SdkEnvironment
                        .getInstance().getGameInfo().getName());
        dialogParams
                .buttons = new String[] { FtnnRes.RStringStr("m4399_ope_cancel"),
                FtnnRes.RStringStr("m4399_ope_to_download") };
        // Buttons array order is cancel then download. The right-click listener opens the store
        // page, the left one only hides the dialog.
        dialog.showDialog(dialogParams, new CommonDialog.RightClickListener() {
            @Override
            public void onRightClick() {
                openCustomWebPage(context);
                dialog.hide();
            }
        }, new CommonDialog.LeftClickListener() {
            @Override
            public void onLeftClick() {
                dialog.hide();
            }
        });
        dialog.show();
    }

    private void openCustomWebPage(Context context) {
        // Opens the SDK's own web activity at the store URL; NEW_TASK because the caller may pass
        // the application context.
        Intent intent = new Intent(context, CustomWebActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("custom.web.url", SdkEnvironment.getInstance().getStoreUrl());

        context.startActivity(intent);
    }

    /**
     * 跳转到用户中心
     *
     */
    public static void openUserCenter(Context context) {

        // Static and independent of the singleton's state; NEW_TASK lets a non-Activity context
        // start it.
        final Intent intent = new Intent(context, UserCenterActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    /**
     * 获取屏幕截图信息，并保存到应用自己的缓存目录（每次覆盖同一个文件）
     *
     * @return Bitmap，界面尚未布局时为 null
     */
    private Bitmap captureScreen() {
        // Requires a non-null activity. The drawing cache can be null before the decor view has
        // been laid out, and then nothing is saved.
        View cv = activity.getWindow().getDecorView();
        cv.setDrawingCacheEnabled(true);
        cv.buildDrawingCache();
        Bitmap bmp = cv.getDrawingCache();
        if (bmp == null) {
            return null;
        }

        Rect frame = new Rect();
        cv.getWindowVisibleDisplayFrame(frame);
        // The top of the visible frame is treated as the status bar height, so the crop starts
        // just below it.
        int statusBarHeight = frame.top;

        // Width and height are clamped to the display size, and the height then loses the status
        // bar. Example: bitmap 1080x1920, display 1080x1920, frame.top 60 gives a crop from y=60,
        // 1080 wide by 1860 high.
        Bitmap bitmap = Bitmap.createBitmap(bmp, 0, statusBarHeight,
                Math.min(bmp.getWidth(), activity.getWindowManager().getDefaultDisplay().getWidth()),
                Math.min(bmp.getHeight(), activity.getWindowManager().getDefaultDisplay()
                        .getHeight()) - statusBarHeight);
        // Written every time to the same file in the app cache directory, replacing the previous
        // screenshot; the bitmap is returned whatever saveBitmap reports.
        saveBitmap(bitmap, new File(activity.getCacheDir(), "m4399_ope_screen.png").getPath());
        return bitmap;
    }

    /**
     * Returns false when the file cannot be opened or written and true otherwise; the stream is
     * closed in finally on every path.
     */
    private static boolean saveBitmap(Bitmap bitmap, String path) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(path);
            if (fileOutputStream == null) {
                return false;
            }
            // PNG is lossless, so the quality argument has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);

            fileOutputStream.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (fileOutputStream != null)
                    fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * 展示助手的浮动窗口
     *
     */
    public void showPopWindow() {
        boolean showPopWindow = SdkEnvironment.getInstance().getGameInfo().isShowPopWindow();
        FtnnLog.d("PopWindowAssitant", "Is game assistant enabled?: " + showPopWindow);

        if (activity != null) {
            // Runs before the enable and login checks, so the screenshot is refreshed whenever an
            // activity is set, even if the button will not be shown.
            captureScreen();
        }

        if (!showPopWindow) {
            FtnnLog.d("PopWindowAssitant", "createPopWindow fail , beacuse of you have not setShowPopWindow to true");
            return;
        }
        // 当激活按钮展示或者 无论坛id
        if((assistWindow != null && assistWindow.isShowing()) || SdkEnvironment.getInstance().getGameInfo().getForumId() == -1 ||
                !OperateCenter.getInstance().isLogin()) {
            // Reached when the button is already showing (which prevents a second copy), the forum
            // id is -1, or no user is logged in.
            FtnnLog.d("PopWindowAssitant", "createPopWindow params error login "+ OperateCenter.getInstance().isLogin() + " , " +
                    "forcumsID " + SdkEnvironment.getInstance().getGameInfo().getForumId());
            return;
        }

        // 游戏当中时
        if (activity != null && !activity.isFinishing()) {
            FtnnLog.v("PopWindowAssitant", "** createPopWindow haha");
            // Inflated from the application context without a parent, so layout params come from
            // the PopupWindow size given below.
            LayoutInflater layoutInflater = LayoutInflater.from(OperateCenter.getInstance().getConfig().getAppContext());
            SDKPopContentView touchView =
                    (SDKPopContentView) layoutInflater.inflate(FtnnRes.RLayout("m4399_ope_assist_left"), null);
            assistWindow = new AssistPopWindow(touchView, LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);


            // Gives the touch view its own window so the two stay linked.
            touchView.setFloatWindow(assistWindow);

            // ---------------------------看屏幕分辨率
            final int height = SdkEnvironment.getInstance().getDeviceInfo().getHeight();
            final int width = SdkEnvironment.getInstance().getDeviceInfo().getWidth();

            // Window token of the host decor view, used to attach the floating button to the
            // game's window.
            IBinder binderToken = activity.getWindow().getDecorView().getWindowToken();

            // 读取偏好
            preferences = activity.getSharedPreferences("setting", Activity.MODE_PRIVATE);
            // Saved coordinates are used only when both keys exist; they are stored as floats and
            // truncated to int here.
            if (preferences.contains("x_position") && preferences.contains("y_position")) {
                float globalX = preferences.getFloat("x_position", -1);
                float globalY = preferences.getFloat("y_position", -1);

                int x = (int) globalX;
                int y = (int) globalY;

                // Snaps to the edge of the region the saved point falls in and keeps the other
                // coordinate. Example: screen 1080x1920 and saved (900, 1000) gives side 2, so the
                // button shows at (1080, 1000) on the right edge.
                int position = computeTouchPos(x, y);
                FtnnLog.d("PopWindowAssitant", "!! computeTouchPos "+ position);
                switch (position) {
                    case 0: // 上边
                        touchView.setSide(SDKPopContentView.Side.TOP);
                        assistWindow.showAtToken(binderToken, 0, x, 0);
                        break;
                    case 3: // 下边
                        touchView.setSide(SDKPopContentView.Side.BOTTOM);
                        assistWindow.showAtToken(binderToken, 0, x,
                                height);
                        break;
                    case 1: // 左边
                        touchView.setSide(SDKPopContentView.Side.LEFT);
                        assistWindow.showAtToken(binderToken, 0, 0, y);
                        break;
                    case 2: // 右边
                        touchView.setSide(SDKPopContentView.Side.RIGHT);
                        assistWindow.showAtToken(binderToken, 0, width, y);
                        break;
                default:
                    break;
                }
            } else {
                // With no saved position, the configured default side is used and the button is
                // centred along that edge; >> 1 halves the width or height.
                OperateCenterConfig.PopWinPosition popPosition = OperateCenter.getInstance().getConfig().getPopWinPosition();
                switch (popPosition){
                    case POS_LEFT:
                        touchView.setSide(SDKPopContentView.Side.LEFT);
                        assistWindow.showAtToken(binderToken, 0, 0, height >> 1);
                        break;
                    case POS_TOP:
                        touchView.setSide(SDKPopContentView.Side.TOP);
                        assistWindow.showAtToken(binderToken, 0, width >> 1, 0);
                        break;
                    case POS_RIGHT:
                        touchView.setSide(SDKPopContentView.Side.RIGHT);
                        assistWindow.showAtToken(binderToken, 0, width, height >> 1);
                        break;
                    case POS_BOTTOM:
                        touchView.setSide(SDKPopContentView.Side.BOTTOM);
                        assistWindow.showAtToken(binderToken, 0, width >> 1, height);
                        break;
                    default:
                        break;
                }
            }

        } else {
            // Logs the current activity value: null, or a finishing activity.
            FtnnLog.d("PopWindowAssitant", "show pop window fail beacuse of activity is " + activity);

        }
    }

    /**
     * 判断当前触摸的位置，
     *
     * TOP:0
     * LEFT:1
     * RIGHT:2
     * BOTTOM:3
     *
     * @param x
     * @param y
     */
    private int computeTouchPos(int x, int y) {
        // Splits the screen into four rectangles: the top sixth across the full width, the bottom
        // sixth, and the middle band cut into left and right halves. The index of the first
        // rectangle containing the point is returned.
        int width = SdkEnvironment.getInstance().getDeviceInfo().getWidth();
        int height = SdkEnvironment.getInstance().getDeviceInfo().getHeight();
        int widthHalf = width >> 1;
        // Integer division; for a height of 1920 each band is 320 pixels.
        int height_single = height / 6;

        for (int i = 0; i < 4; i++) {
            Rect rect = new Rect();
            int topSpace = 0, bottomSpace = 0, leftSpace = 0, rightSpace = 0;
            if (i == 0) { // top
                topSpace = 0;
                bottomSpace = height_single;
                leftSpace = 0;
                rightSpace = width;
            } else if (i == 1 || i == 2) { // pos[1]: left pos[2]:right 此时暂不需考虑头部状态栏高度
                topSpace = height_single;
                bottomSpace = height - height_single;
                leftSpace = widthHalf * (i - 1);
                rightSpace = widthHalf * i;
            } else if (i == 3) { // bottom
                topSpace = height - height_single;
                bottomSpace = height;
                leftSpace = 0;
                rightSpace = width;
            }
            rect.set(leftSpace, topSpace, rightSpace, bottomSpace);
            FtnnLog.d("PopWindowAssitant", "computeTouchPos " + rect.toString());
            // Rect.contains excludes the right and bottom edges. A point with x equal to width or
            // y equal to height matches none, and (540, 1000) on a 1080-wide screen falls in the
            // right half.
            if (rect.contains(x, y)) {
                return i;
            }
        }
        // Points outside every rectangle, including negative coordinates, default to the top edge
        // (0).
        return 0;

    }

    /**
     * 设置悬浮窗所在的Activity
     *
     * @param activity
     */
    public void setPopActivity(Activity activity) {
        FtnnLog.d("PopWindowAssitant", "setPopActivity " + activity);
        // Must be called before showPopWindow or showExpandView; passing null makes showPopWindow
        // log and return.
        this.activity = activity;
    }

    public void dismissAssistWindow(){

        FtnnLog.i("PopWindowAssitant", "dispose window object " + assistWindow);
        // Acts only while the button is showing; otherwise the reference is kept and the panel is
        // left untouched.
        if(assistWindow != null){
            if(assistWindow.isShowing()) {
                assistWindow.dismiss();
                assistWindow = null;
                // The panel sits beside the button, so it is closed together with it.
                dismissExpandView();
            }
        }
    }

    /**
     * 显示展开的view
     *
     * @param anchor
     */
    public int showExpandView(View anchor, Side side) {
        // Closes any open panel first so popupWindow refers to at most one window; initExpandView
        // reuses the same view across calls.
        dismissExpandView();
        initExpandView();
        int mExpandViewWidth;
        int mExpandViewHeight;
        final int screenWidth = SdkEnvironment.getInstance().getDeviceInfo().getWidth();
        final int screenHeight = SdkEnvironment.getInstance().getDeviceInfo().getHeight();
        expandView.measure(screenWidth, screenHeight);
        int[] outLocation = new int[2];
        // Screen coordinates of the anchor, matching the absolute coordinates used by
        // showAtLocation with NO_GRAVITY.
        anchor.getLocationOnScreen(outLocation);

        int anchorX = outLocation[0];
        int anchorY = outLocation[1];

        FtnnLog.i("PopWindowAssitant", "悬浮窗的位置 anchorX : " + anchorX + " anchorY : " + anchorY);

        final int anchorWidth = anchor.getWidth();
        final int anchorHeight = anchor.getHeight();
        FtnnLog.i("PopWindowAssitant", "悬浮窗的 宽度 长度 anchorWidth : " + anchorWidth
                + " anchorHeight : " + anchorHeight);

        mExpandViewWidth = expandView.getMeasuredWidth();
        mExpandViewHeight = expandView.getMeasuredHeight();

        FtnnLog.i("PopWindowAssitant", "扩展窗口的 宽度 长度mExpandViewWidth : " + mExpandViewWidth
                + " mExpandViewHeight : " + mExpandViewHeight);

        // Stays 0 for LEFT and RIGHT; only TOP and BOTTOM compute an offset.
        int xOffset = 0;

        // X at which the anchor would be centred on screen; showPopAtEdge compares anchorX with it
        // to decide which way the panel opens.
        int screenMiddleX = (screenWidth - anchor.getWidth()) / 2;
        FtnnLog.d("PopWindowAssitant", "!! expandView show "+ side);
        switch (side) {

        case TOP:
        case BOTTOM:
            // Anchor centre right of screen middle: a positive offset when the anchor's left is
            // closer to the edge than the panel width. Example: screen 1080, panel 600, anchorX
            // 500, width 100 gives 100. Otherwise: anchorX 400, width 100 gives -(500 - 480) =
            // -20.
            if (anchorX + anchorWidth / 2 > screenWidth / 2) {
                if (anchorX < mExpandViewWidth) {
                    xOffset = mExpandViewWidth - anchorX;
                }
            } else {
                if (anchorX + anchorWidth > screenWidth - mExpandViewWidth) {
                    xOffset = -(anchorX + anchorWidth - (screenWidth - mExpandViewWidth));
                }
            }
            showPopAtEdge(anchorX, anchorY, screenMiddleX, anchorWidth,
                    mExpandViewWidth, side);
            break;
        case LEFT:
            // Centres the panel vertically on the anchor. Example: anchorY 800, anchor height 100,
            // panel height 400 gives 800 + 50 - 200 = 650.
            int a_y = anchorY + anchorHeight / 2 - mExpandViewHeight / 2;

            int p_x = anchorX + anchorWidth; // 将扩展窗口置于触摸按钮右侧
            FtnnLog.v("PopWindowAssitant", "PopupWindow : x : " + p_x + "  y  " + ": " + a_y);

            showPopAtLeft(p_x, a_y);
            break;
        case RIGHT:
            // Places the panel so its right edge meets the anchor's left edge, centred vertically
            // the same way as for LEFT.
            showPopAtRight(anchorX - mExpandViewWidth, anchorY + anchorHeight / 2
                    - mExpandViewHeight / 2);
            break;

        default:
            break;
        }

        return xOffset;

    }

    public void setConfig(JSONObject config) {
        // Must be set before the first showExpandView for the data to reach the panel.
        this.config = config;
    }

    private void initExpandView() {
        // The panel view is built and bound once per instance and receives this assistant; later
        // calls keep the existing view.
        if (expandView == null) {
            AssistExpandView assistExpandView = new AssistExpandView(this);
            expandView = assistExpandView.createView(OperateCenter.getInstance().getConfig().getAppContext());
            assistExpandView.bindData(config);
        }
    }

    private PopupWindow showPopAtEdge(int anchorX, int anchorY,
            int screenMiddleX, int anchorWidth, int mExpandViewWidth, Side side) {

        // Anchor in the left half: the panel starts at the anchor's right edge. Right half: it
        // ends at the anchor's left edge. In both cases its top aligns with the anchor's top.
        if (anchorX <= screenMiddleX) {
            return showPopTopOrBottomAtLeft(anchorX + anchorWidth, anchorY, side);
        } else if (anchorX > screenMiddleX) {
            return showPopTopOrBottomAtRight(anchorX - mExpandViewWidth, anchorY, side);
        }
        return null;

    }

    private PopupWindow showPopAtRight(int anchorX, int anchorY) {
        FtnnLog.i("PopWindowAssitant", "showPopAtRight x : " + anchorX + " y : " + anchorY);
        // Background variant for a panel opening to the left of the button. A new non-focusable
        // PopupWindow is created each time, so key input stays with the game.
        expandView.setBackgroundResource(FtnnRes.RDrawable("m4399_ope_pop_middle_right"));
        popupWindow = new PopupWindow(expandView,
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,false);
        // NO_GRAVITY makes x and y absolute offsets from the top-left of the screen.
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY,
                anchorX, anchorY);

        return popupWindow;
    }

    private PopupWindow showPopAtLeft(int anchorX, int anchorY) {
        FtnnLog.i("PopWindowAssitant", "showPopAtLeft");
        // Background variant for a panel opening to the right of a left-edge button.
        expandView.setBackgroundResource(FtnnRes.RDrawable("m4399_ope_pop_middle_left"));
        popupWindow = new PopupWindow(expandView,
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,false);
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY,
                anchorX, anchorY);

        return popupWindow;
    }

    private PopupWindow showPopTopOrBottomAtRight(int anchorX, int anchorY, final Side side) {
        FtnnLog.i("PopWindowAssitant", "showPopTopOrBottomAtRight x : " + anchorX + " y : " + anchorY);
        computeTouchPos(anchorX, anchorY);
        // Chooses the top or bottom background; any other side leaves the current background
        // unchanged.
        switch (side) {
        case TOP:
            expandView.setBackgroundResource(FtnnRes.RDrawable("m4399_ope_pop_top_right"));
            break;
        case BOTTOM:
            expandView.setBackgroundResource(FtnnRes.RDrawable("m4399_ope_pop_bottom_right"));
            break;

        default:
            break;
        }
        popupWindow = new PopupWindow(expandView,
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,false);
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY,
                anchorX, anchorY);

        return popupWindow;
    }

    private PopupWindow showPopTopOrBottomAtLeft(int anchorX, int anchorY, Side side) {
        FtnnLog.i("PopWindowAssitant", "showPopTopOrBottomAtLeft");
        // Same choice of background as the right-hand variant, using the left-aligned drawables.
        switch (side) {
        case TOP:
            expandView.setBackgroundResource(FtnnRes.RDrawable("m4399_ope_pop_top_left"));
            break;
        case BOTTOM:
            expandView.setBackgroundResource(FtnnRes.RDrawable("m4399_ope_pop_bottom_left"));
            break;

        default:
            break;
        }
        popupWindow = new PopupWindow(expandView,
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,false);
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY,
                anchorX, anchorY);

        return popupWindow;
    }

    public void dismissExpandView() {
        // The reference is cleared only when the panel was showing.
        if (popupWindow != null && popupWindow.isShowing()) {
            FtnnLog.i("PopWindowAssitant", "dismissExpandView");
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    // 释放资源
    public void destroy() {
        FtnnLog.i("PopWindowAssitant", "release all popWindows");
        // Closes the windows while the activity is still set, then drops the activity and the
        // singleton; preferences and config do not carry over to the next instance.
        dismissAssistWindow();
        activity = null;
        instance = null;
    }
}
