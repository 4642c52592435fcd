/*
 * Drives a floating logo through a small state machine: a tap toggles between a collapsed logo and
 * an expanded panel, a drag moves the host window and docks it to an edge, and three idle seconds
 * tuck the logo half out of view. onInterceptTouchEvent watches every gesture and claims it once
 * the finger passes a small slop, after which onTouchEvent turns raw screen coordinates into
 * window bounds through the PopupActionListener. switchToState is the entry for state changes and
 * runs the matching show method, which starts or cancels a delayed silence callback on a shared
 * Handler. The side field, set on drag release or by setSide, sets the direction of every slide
 * animation and of the expanded panel.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.control.popwindow.PopWindowAssistant;
import cn.m4399.operate.session.SdkEnvironment;
import cn.m4399.operate.utils.DipUtils;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 作用：处理悬浮原点的点击、滑动事件
 */

public class SDKPopContentView extends LinearLayout {

    private static final String TAG = "SDKPopContentView";
    /**
     * Rows are indexed by the configured logo style, so that value must be 0 to 3; column 0 is the
     * normal image used by initLogoView and showCollapseView.
     */
    private static String[][] logoResNames =
            new String[][]{
                    {
                            "m4399_ope_pop_logo_one_normal",
                            "m4399_ope_pop_logo_one_hide"
                    },
                    {
                            "m4399_ope_pop_logo_two_normal",
                            "m4399_ope_pop_logo_two_hide"
                    },
                    {
                            "m4399_ope_pop_logo_three_normal",
                            "m4399_ope_pop_logo_three_hide"
                    },
                    {
                            "m4399_ope_pop_logo_four_normal",
                            "m4399_ope_pop_logo_four_hide"
                    }
            };
    /**
     * Gap from the screen edge when docking left or right; with 0 the logo's center is aimed at
     * the edge itself before update clamps it.
     */
    private int margin = 0;

    /**
     * 当前控件的状态：
     */
    private State state = State.COLLAPSE;

    private float downX;
    private float downY;

    /**
     * Pixels a finger may wander in onInterceptTouchEvent before the gesture counts as a drag.
     */
    private int touchSlop = 10;

    private PopupActionListener floatWindow;
    /**
     * 悬浮圆形Logo
     */
    private ImageView logoView;

    private boolean initialized = false;

    /**
     * 悬浮圆形Logo停靠在左侧、右侧、顶部、底部,四者其一
     */
    private Side side = Side.LEFT;

    /**
     * Pixels a release from the silent state must cover to count as a slide in isSlide.
     */
    private final int slideThreshold = 50;

    private int logoStyle;

    /**
     * Screen position of this view taken just before an expand shifts the window; restorePosition
     * moves the window back there.
     */
    private int[] location = new int[2];

    /**
     * True while the window sits shifted for the expanded panel, so restorePosition acts at most
     * once per shift.
     */
    private boolean windowMoved = false;


    public void setFloatWindow(PopupActionListener floatWindow) {
        this.floatWindow = floatWindow;
    }

    public SDKPopContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The style is read once here; the fade animation is built once and reset before each
        // reuse.
        logoStyle = OperateCenter.getInstance().getConfig().getPopLogoStyle();
        alphaAnimation = new AlphaAnimation(1.0f, 0.6f);
        alphaAnimation.setDuration(3000);
        alphaAnimation.setRepeatCount(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Children exist only after inflation, and the first measure pass runs after it, so the
        // logo lookup and its click handler are set up once at that point.
        if (!initialized) {
            initLogoView();
            initialized = true;
        }
    }


    /**
     * 初始化悬浮logo，
     */
    private void initLogoView() {
        logoView = (ImageView) findViewById(FtnnRes.RId("pop_window_logo"));
        logoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the collapse that may follow as tap-driven, which makes showCollapseView
                // restore the pre-expand position.
                SDKPopContentView.this.fromClick = true;
                onLogoClick();
            }
        });
        String logoStyleName = logoResNames[logoStyle][0];
        logoView.setImageResource(FtnnRes.RDrawable(logoStyleName));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        float x = ev.getX();
        float y = ev.getY();
        FtnnLog.d(TAG, "onInterceptTouchEvent x ：" + x + "  y : " + y);
        // An outside touch is handled like a tap on the logo and is not claimed.
        if (ev.getAction() == MotionEvent.ACTION_OUTSIDE) {
            FtnnLog.d(TAG, "MotionEvent.ACTION_OUTSIDE");
            FtnnLog.d(TAG, "onInterceptTouchEvent touch out size ");
            onLogoClick();
            return false;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                // A touch on the tucked-away logo brings it back into full view at once.
                if (state == State.SLIENT) {
                    switchToState(State.COLLAPSE);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                FtnnLog.d(TAG, "MotionEvent.ACTION_UP");

                // A release before any real move returns to the collapsed state; the SLIENT branch
                // fires onLogoClick only after a move of at least 50 px.
                if (state == State.WAIT_BE_DRAG) {
                    switchToState(State.COLLAPSE);
                } else if (state == State.SLIENT && isSlide(this.downX, this.downY, x, y)) {
                    onLogoClick();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                FtnnLog.d(TAG, "MotionEvent.ACTION_MOVE");

                // Coordinates here are relative to this view. Example: down at (20, 20), move to
                // (35, 22) gives moveX 15 > 10, so the gesture becomes a drag; an expanded panel
                // is collapsed first so it does not stay open while the logo moves.
                int moveX = (int) Math.abs(x - this.downX);
                int moveY = (int) Math.abs(y - this.downY);
                if (moveX > this.touchSlop || moveY > this.touchSlop) {
                    if (this.state != State.EXPAND) {
                        switchToState(State.WAIT_BE_DRAG);
                    }
                    if (this.state == State.EXPAND) {
                        switchToState(State.COLLAPSE);
                        switchToState(State.WAIT_BE_DRAG);
                    }
                }
        }
        FtnnLog.d(TAG, "after  switch MotionEvent.ACTION_UP");

        // Returning true takes the rest of the gesture from the logo child, so later moves and the
        // release arrive in onTouchEvent instead of firing the logo's click.
        if (this.state == State.WAIT_BE_DRAG) {
            return true;
        }
        return false;
    }

    private boolean isSlide(float startX, float startY, float endX, float endY) {
        FtnnLog.d(TAG, "isSlide y :" + Math.abs(startY - endY) + "  x : " + Math.abs(startX - endX));

        return Math.abs(startY - endY) >= slideThreshold || Math.abs(startX - endX) >= slideThreshold;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        FtnnLog.d(TAG, "onTouchEvent X : " + event.getX() + " Y : " + event.getY());

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (this.state == State.EXPAND) {
                    FtnnLog.d(TAG, "onTouch down with expand state");

                    onLogoClick();
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:

                // Raw screen coordinates are used because the window itself follows the finger.
                if ((this.state == SDKPopContentView.State.WAIT_BE_DRAG) || (this.state == SDKPopContentView.State.DRAGING)) {
                    int touchX = (int) event.getRawX();
                    int touchY = (int) event.getRawY();
                    this.state = State.DRAGING;

                    update(touchX, touchY, -1, -1);
                }
                break;
            case MotionEvent.ACTION_UP:
                // 恢复成单击状态
                if (this.state == State.DRAGING) {
                    // Collapsing first resets the image and restarts the silence timer, then the
                    // logo is docked and its new spot stored.
                    switchToState(State.COLLAPSE);
                    // 设置靠左右停靠
                    handleTouchUp(event);
                    savePosition();
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void savePosition() {
        //记忆到历史位置
        SharedPreferences.Editor editor = PopWindowAssistant
                .getInstance().getPreferences().edit();
        // Reads this view's screen position into a fresh array, leaving the shared location field
        // alone; commit writes synchronously.
        int[] location = new int[2];
        getLocationOnScreen(location);
        editor.putFloat("x_position", location[0]);
        editor.putFloat("y_position", location[1]);
        editor.commit();
    }


    public enum Side {
        TOP,
        LEFT,
        RIGHT,
        BOTTOM;
    }

    public enum State {
        WAIT_BE_DRAG,
        EXPAND,
        COLLAPSE,
        DRAGING,
        SLIENT;
    }


    /**
     * Posted three seconds after each collapse; drag states and expand remove it so the logo does
     * not tuck away mid-gesture or while open.
     */
    private Runnable collapseRunnable = new Runnable() {
        @Override
        public void run() {
            switchToState(State.SLIENT);
        }
    };
    /**
     * Created on the thread that builds the view, so its callbacks run on that thread's looper.
     */
    private Handler mHandler = new Handler();

    /**
     * 切换状态
     */
    public void switchToState(State state) {
        // Only COLLAPSE, EXPAND and SLIENT change what is drawn; WAIT_BE_DRAG and DRAGING just
        // record the state and cancel the silence timer.
        switch (state) {
            case WAIT_BE_DRAG:
                this.state = State.WAIT_BE_DRAG;
                mHandler.removeCallbacks(collapseRunnable);
                break;
            case COLLAPSE://显示logo等待点击
                // The previous state picks the collapse animation: a slide-in from SLIENT, none
                // from EXPAND, a fade otherwise.
                State lastState = this.state;
                FtnnLog.d(TAG, "switchToState COLLAPSE, and last state is " + lastState);
                this.state = State.COLLAPSE;
                showCollapseView(lastState);
                break;
            case EXPAND://展开主窗口
                this.state = State.EXPAND;
                showExpandView();
                break;
            case DRAGING:
                this.state = State.DRAGING;
                mHandler.removeCallbacks(collapseRunnable);
                break;
            case SLIENT:
                this.state = State.SLIENT;
                showSilentView();
        }
    }

    /**
     * 显示安静形式
     */
    private void showSilentView() {
        FtnnLog.d(TAG, "showSlientView ");
        AnimationSet animationSet = new AnimationSet(true);
        Animation slideOut;
        Animation slideBack;
        // Example on the left side with a 100 px logo: the first 150 ms slides it to -100, the
        // next 150 ms adds +50, so it rests half hidden; fill-after keeps that offset once the set
        // ends.
        float logoWidth = logoView.getWidth();
        if (side == Side.BOTTOM) {
            slideOut = new TranslateAnimation(0, 0, 0, logoWidth);
            slideBack = new TranslateAnimation(0, 0, 0, -logoWidth / 2);
        } else if (side == Side.RIGHT) {
            slideOut = new TranslateAnimation(0, logoWidth, 0, 0);
            slideBack = new TranslateAnimation(0, -logoWidth / 2, 0, 0);
        } else if (side == Side.TOP) {
            slideOut = new TranslateAnimation(0, 0, 0, -logoWidth);
            slideBack = new TranslateAnimation(0, 0, 0, logoWidth / 2);
        } else {
            slideOut = new TranslateAnimation(0, -logoWidth, 0, 0);
            slideBack = new TranslateAnimation(0, logoWidth / 2, 0, 0);
        }
        slideOut.setDuration(150);
        slideOut.setFillAfter(true);
        animationSet.addAnimation(slideOut);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The hidden image is swapped in only after both slides finish.
                logoView.setImageResource(FtnnRes.RDrawable("m4399_ope_pop_logo_hide"));

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        slideBack.setStartOffset(150);
        slideBack.setDuration(150);
        slideOut.setFillAfter(true);
        animationSet.addAnimation(slideBack);

        animationSet.setFillAfter(true);
        logoView.startAnimation(animationSet);
    }

    private Animation alphaAnimation;
    private boolean fromClick = false;

    private Runnable expandRunnable = new Runnable() {
        @Override
        public void run() {
            switchToState(State.EXPAND);
        }
    };

    /**
     * 显示悬浮小球
     *
     * @param lastState 切换前的状态
     */
    private void showCollapseView(State lastState) {
        FtnnLog.d(TAG, "showCollapseView ");
        //恢复历史位置（由点击、返回键或外部点击收起展开窗口时）
        if (fromClick || lastState == State.EXPAND) {
            restorePosition();
            fromClick = false;
        }

        int padding = DipUtils.dip2px(5);
        logoView.setPadding(padding, padding, padding, padding);
        // Hides the panel and removes a pending silence callback before a new one is posted below,
        // so only one stays queued.
        PopWindowAssistant.getInstance().dismissExpandView();
        mHandler.removeCallbacks(collapseRunnable);
        floatWindow.onDismiss();
        String logoStyleName = logoResNames[logoStyle][0];
        logoView.setImageResource(FtnnRes.RDrawable(logoStyleName));


        //从隐藏状态恢复过来的动画
        if (lastState == State.SLIENT) {
            // Starts half a width out toward the docked side and slides to 0, undoing the tuck
            // left by showSilentView.
            Animation animation;
            if (side == Side.BOTTOM) {
                animation = new TranslateAnimation(0, 0, logoView.getWidth() / 2, 0);
            } else if (side == Side.RIGHT) {
                animation = new TranslateAnimation(logoView.getWidth() / 2, 0, 0, 0);
            } else if (side == Side.TOP) {
                animation = new TranslateAnimation(0, 0, -logoView.getWidth() / 2, 0);
            } else {
                animation = new TranslateAnimation(-logoView.getWidth() / 2, 0, 0, 0);
            }
            animation.setDuration(150);
            animation.setFillAfter(true);
            logoView.startAnimation(animation);
            FtnnLog.d(TAG, "showCollapseView from status slient");
        } else if (lastState != State.EXPAND) {
            //拖拽过后播放透明的渐变动画
            alphaAnimation.reset();
            // Reset lets the same three-second fade from full to 0.6 opacity play again after each
            // drag.
            logoView.startAnimation(alphaAnimation);
        }

        //延迟3秒进入隐藏状态
        mHandler.postDelayed(collapseRunnable, 3000);
    }

    /**
     * 展开圆形logo
     */
    private void showExpandView() {
        mHandler.removeCallbacks(collapseRunnable);

        // The assistant shows the panel beside the logo on the given side and returns a horizontal
        // shift that is applied to the window.
        int offset = PopWindowAssistant.getInstance().showExpandView(logoView, side);

        moveByOffset(offset);

        floatWindow.onShow();
        if (logoView.getAnimation() == alphaAnimation) {
            alphaAnimation.cancel();
        }
    }

    private void update(int newX, int newY, int newW, int newH) {
        // Takes a logo center in screen pixels. Example: screen height 1920, logo 100×100, newY
        // 1900 clamps to 1870 and the window top becomes 1820; newX 30 gives a left of max(0, -20)
        // = 0. Every caller here passes -1 for width and height.
        int screenHeight = SdkEnvironment.getInstance().getDeviceInfo().getHeight();
        int logoHeight = logoView.getHeight();
        int logoWidth = logoView.getWidth();
        int halfLogoHieght = logoHeight / 2;
        int halfLogoWidth = logoWidth / 2;
        // 修正一下触点的位置和上下边界值

        if (newY > screenHeight - halfLogoHieght) {
            newY = screenHeight - halfLogoHieght;
        } else if (newY < halfLogoHieght) {
            newY = halfLogoHieght;
        }
        floatWindow.onBoundsChanged(Math.max(0, newX - halfLogoWidth), newY - halfLogoHieght, newW, newH);
    }

    private void moveByOffset(int newX) {

        // Saves the pre-shift position into the shared field that restorePosition later returns
        // to.
        getLocationOnScreen(location);

        floatWindow.onBoundsChanged(location[0] + newX, location[1], -1, -1);
        windowMoved = true;
    }

    private void restorePosition() {
        if (windowMoved) {
            floatWindow.onBoundsChanged(location[0], location[1], -1, -1);
            windowMoved = false;
        }
    }

    private void handleTouchUp(MotionEvent event) {
        int touchY = (int) event.getRawY();
        int touchX = (int) event.getRawX();

        // Example on a 1080×1920 screen: release at (900, 1000) is in the right region, so side
        // becomes RIGHT and x becomes 1080; release at (500, 100) is in the top band, so y becomes
        // 0, which update clamps to a window top of 0.
        int pos = computeTouchPos(touchX, touchY);
        Log.i(TAG, "handleTouchUp touchX : " + touchX + " touchY : " + touchY + " Pos : " + pos);

        if (pos == 1) {// 停靠左边缘
            this.side = Side.LEFT;
            touchX = this.margin;
        } else if (pos == 2) { // 停靠右边缘
            this.side = Side.RIGHT;
            touchX = SdkEnvironment.getInstance().getDeviceInfo().getWidth() - this.margin;
        } else if (pos == 3) {//停靠底部边缘
            this.side = Side.BOTTOM;
            touchY = SdkEnvironment.getInstance().getDeviceInfo().getHeight();
        } else {//停靠上部边缘
            this.side = Side.TOP;
            touchY = 0;
        }
        animateToTarget(touchX, touchY);
    }

    private void animateToTarget(final int targetX, final int targetY) {
        Log.i(TAG, "animationToTarget x: " + targetX + "   targetY: " + targetY);
        update(targetX, targetY, -1, -1);
    }



    /**
     * 返回触点所在区域：0 顶部，1 左侧，2 右侧，3 底部
     */
    private int computeTouchPos(int x, int y) {
        //屏幕的宽度
        int sceenWidth = SdkEnvironment.getInstance().getDeviceInfo().getWidth();
        //屏幕的高度
        int screenHeight = SdkEnvironment.getInstance().getDeviceInfo().getHeight();

        //屏幕宽度的一半
        int screenHalfWidth = sceenWidth >> 1;
        //用于判定是否停靠上下位置的临界值
        int screenPosSection = screenHeight / 6;
        // Regions: a top band one sixth of the height, a bottom band of the same height, and left
        // and right halves between them. Rect.contains excludes right and bottom edges, so a point
        // at exactly the screen width or height matches none and yields 0.
        for (int i = 0; i < 4; i++) {
            Rect rect = new Rect();
            if (i == 0) {
                rect.set(0, 0, sceenWidth, screenPosSection);
            } else if (i == 1 || i == 2) {
                rect.set(screenHalfWidth * (i - 1), screenPosSection, screenHalfWidth * i, screenHeight - screenPosSection);
            } else {
                rect.set(0, screenHeight - screenPosSection, sceenWidth, screenHeight);
            }
            FtnnLog.d(TAG, "computeTouchPos " + rect.toString());
            if (rect.contains(x, y)) {
                return i;
            }


        }
        return 0;
    }

    public void onLogoClick() {
        // Toggles expanded and collapsed; from SLIENT it slides the logo back in and expands 380
        // ms later, after the 150 ms slide-in ends. Drag states are ignored.
        if (state == State.EXPAND) {
            FtnnLog.d(TAG, "收缩");
            switchToState(State.COLLAPSE);

        } else if (state == State.COLLAPSE) {
            FtnnLog.d(TAG, "扩张");

            switchToState(State.EXPAND);

        } else if (this.state == State.SLIENT) {
            FtnnLog.d(TAG, "安静模式 让logo从角落跳出来");

            switchToState(State.COLLAPSE);
            mHandler.postDelayed(expandRunnable, 380);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Back is consumed only to close an expanded panel; other keys, and Back in other states,
        // go to normal dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (State.EXPAND == this.state) {
                switchToState(State.COLLAPSE);
                return true;
            } else {
                return super.dispatchKeyEvent(event);
            }
        } else {
            return super.dispatchKeyEvent(event);
        }
    }


    /**
     * Stops the silence timer and a pending expand so no callback hits the view after it goes
     * away.
     */
    public void dispose() {
        FtnnLog.i(TAG, "dispose()");
        mHandler.removeCallbacks(collapseRunnable);
        mHandler.removeCallbacks(expandRunnable);
    }

    /**
     * Only records the side; nothing moves or animates until the next state change.
     */
    public void setSide(Side side) {
        this.side = side;
    }
}
