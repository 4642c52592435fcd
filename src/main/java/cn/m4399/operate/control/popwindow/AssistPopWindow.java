/*
 * Shows a content view as a separate window added through WindowManager on a given window token,
 * and lets the content view drive that window through the PopupActionListener callbacks.
 * showAtToken builds LayoutParams from the stored size and flag fields and adds the view. The
 * update methods rebuild flags, animation, position and size from the fields and call
 * updateViewLayout only when something differs. dismiss removes the window and disposes the
 * content. A content view must be set before showing; while the popup is showing, the showing flag
 * blocks a second add and any change of content view.
 */
package cn.m4399.operate.control.popwindow;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import cn.m4399.operate.ui.widget.PopupActionListener;
import cn.m4399.operate.ui.widget.SDKPopContentView;
import cn.m4399.recharge.utils.common.FtnnLog;

public class AssistPopWindow implements PopupActionListener {
    private Context context;
    private WindowManager windowManager;

    /**
     * Set true by showAtToken before the window is added and false by dismiss; every update path
     * does nothing while it is false.
     */
    private boolean showing;
    private boolean animated;
    /**
     * The view actually handed to WindowManager; attachContent sets it to contentView, and dismiss
     * clears it to null.
     */
    private View attachedView;
    private View contentView;
    private boolean focusable;
    private boolean touchable = true; // Defaults to true
    private boolean outsideTouchable = false;
    private boolean clippingEnabled = true; // Defaults to true
    private boolean layoutInScreen;
    private boolean layoutInsetDecor = false;
    private boolean notTouchModal;

    /**
     * When negative (for example LayoutParams.MATCH_PARENT, -1, or WRAP_CONTENT, -2), it replaces
     * the stored width both at show time and in update(x, y, w, h).
     */
    private int widthMode;
    private int width;
    /**
     * Width last applied to the window; width holds the constructor value, and createLayoutParams
     * resets currentWidth from it on each show.
     */
    private int currentWidth;
    private int heightMode;
    private int height;
    private int currentHeight;
    /**
     * A panel window is laid out above the window whose token is passed to showAtToken.
     */
    private int windowType = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
    private boolean ignoreCheekPress = false;
    /**
     * -1 means no explicit style, so getAnimationStyle picks one from the animated flag.
     */
    private int animationStyle = -1;

    public AssistPopWindow(View contentView, int width, int height) {
        this(contentView, width, height, false);
    }

    public AssistPopWindow(View contentView, int width, int height, boolean focusable) {
        // A null view leaves context and windowManager null until setContentView receives a
        // non-null view.
        if (contentView != null) {
            context = contentView.getContext();
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }

        setContentView(contentView);
        this.width = width;
        this.height = height;
        setFocusable(focusable);
    }

    public void setContentView(View contentView) {
        // Ignored while showing, so the added window keeps the view it was added with.
        if (isShowing()) {
            return;
        }

        this.contentView = contentView;

        // Only fills in a context or WindowManager that was not obtained earlier, so the first
        // non-null view's context wins.
        if (context == null && this.contentView != null) {
            context = this.contentView.getContext();
        }

        if (windowManager == null && this.contentView != null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public void setOutsideTouchable(boolean touchable) {
        this.outsideTouchable = touchable;
    }

    public boolean isShowing() {
        return showing;
    }

    public void showAtToken(IBinder windowToken, int gravity, int x, int y) {
        if (isShowing() || contentView == null) {
            return;
        }

        // animated is reset on each show, so getAnimationStyle returns 0 unless animationStyle was
        // set explicitly.
        showing = true;
        animated = false;

        final WindowManager.LayoutParams p = createLayoutParams(windowToken);
        p.windowAnimations = getAnimationStyle();

        // Throws IllegalStateException if context or windowManager is still missing.
        attachContent(p);

        // A gravity of 0 means top-left, so x and y become offsets from the token window's
        // top-left corner.
        if (gravity == 0) {
            gravity = Gravity.TOP | Gravity.LEFT;
        }
        p.gravity = gravity;
        p.x = x;
        p.y = y;
        // A negative mode overrides the size that createLayoutParams copied from height and width.
        if (heightMode < 0) {
            p.height = currentHeight = heightMode;
        }
        if (widthMode < 0) {
            p.width = currentWidth = widthMode;
        }

        addToWindow(p);
    }

    private void attachContent(LayoutParams params) {
        if (contentView != null && context != null && windowManager != null) {
            attachedView = contentView;
            return;
        }
        throw new IllegalStateException(
                "You must specify a valid content view by " + "calling setContentView() before attempting to show the popup.");
    }

    private void addToWindow(LayoutParams params) {
        windowManager.addView(attachedView, params);
    }

    private LayoutParams createLayoutParams(IBinder windowToken) {
        final WindowManager.LayoutParams p = new WindowManager.LayoutParams();

        p.gravity = Gravity.LEFT | Gravity.TOP;

        p.width = currentWidth = width;
        p.height = currentHeight = height;

        // Translucent format lets transparent parts of the content show the window beneath.
        p.format = PixelFormat.TRANSLUCENT;

        // Starts from a fresh params whose flags are 0. With the constructor defaults (not
        // focusable, touchable, clipping on, no outside watch), the result is only
        // FLAG_NOT_FOCUSABLE.
        p.flags = applyFlags(p.flags);
        p.type = windowType;
        p.token = windowToken;
        // The hash code distinguishes this window's title from other popups.
        p.setTitle("PopupWindow:" + Integer.toHexString(hashCode()));

        return p;
    }

    /**
     * Clears the cheek-press, focus, touch, outside-touch, fullscreen and IME flags, then adds flags
     * back from the fields. update() compares the result with the current flags, so unchanged
     * settings cause no relayout.
     */
    private int applyFlags(int flags) {
        flags &= ~(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        if (ignoreCheekPress)
            flags |= WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES;
        if (!focusable)
            flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        if (!touchable)
            flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        if (outsideTouchable)
            flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        if (!clippingEnabled)
            flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        if (layoutInScreen)
            flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        if (layoutInsetDecor)
            flags |= WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
        if (notTouchModal)
            flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        return flags;
    }

    private int getAnimationStyle() {
        // When animated is false, the result is 0, which means the window uses no animation.
        if (animationStyle == -1) {
            if (animated)
                return android.R.anim.fade_in;
            else
                return 0;
        } else {
            return animationStyle;
        }
    }

    /**
     * contentView is cast to SDKPopContentView, so any other view type throws ClassCastException
     * here. dispose runs even if removal throws.
     */
    public void dismiss() {
        if (isShowing() && attachedView != null) {
            // Cleared before removal, so the popup counts as dismissed even if removeViewImmediate
            // throws.
            showing = false;
            try {
                windowManager.removeViewImmediate(attachedView);
            } finally {
                if (attachedView != contentView && attachedView instanceof ViewGroup) {
                    ((ViewGroup) attachedView).removeView(contentView);
                }

                attachedView = null;
                ((SDKPopContentView) contentView).dispose();
            }
        }
    }

    public void update() {
        if (isShowing() && contentView != null) {
            // These are the params WindowManager attached to the view in addView; they are edited
            // in place and then passed back.
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) attachedView.getLayoutParams();

            boolean update = false;
            final int newAnim = getAnimationStyle();
            if (newAnim != p.windowAnimations) {
                p.windowAnimations = newAnim;
                update = true;
            }

            // applyFlags keeps any bits outside its mask, so only the flags driven by the fields
            // can change.
            final int newFlags = applyFlags(p.flags);
            if (newFlags != p.flags) {
                p.flags = newFlags;
                update = true;
            }

            if (update) {
                windowManager.updateViewLayout(attachedView, p);
            }
        }
    }

    /**
     * Moves and resizes the popup; takes effect right away if it is showing.
     *
     * @param width the new width, or -1 to ignore
     * @param height the new height, or -1 to ignore
     */
    public void update(int x, int y, int width, int height) {
        update(x, y, width, height, false);
    }

    /**
     * Moves and resizes the popup; takes effect right away if it is showing.
     *
     * @param width the new width, or -1 to ignore
     * @param height the new height, or -1 to ignore
     * @param force Reposition the window even if the specified position already
     *            seems to correspond to the LayoutParams
     */
    public void update(int x, int y, int width, int height, boolean force) {
        // The new size is kept even when the popup is hidden, but the next showAtToken resets it
        // from width and height.
        if (width != -1)
            this.currentWidth = width;
        if (height != -1)
            this.currentHeight = height;

        if (isShowing() && contentView != null) {
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) attachedView.getLayoutParams();

            boolean update = force;
            // Example: widthMode 0, width 300 and p.width 200 give newWidth 300, so the window is
            // resized; with widthMode -1, newWidth is -1 whatever width was passed.
            final int newWidth = widthMode < 0 ? widthMode : this.currentWidth;
            // Passing -1 leaves the window size unchanged, even if currentWidth differs from
            // p.width.
            if (width != -1 && p.width != newWidth) {
                this.currentWidth = newWidth;
                p.width = newWidth;
                update = true;
            }
            final int newHeight = heightMode < 0 ? heightMode : this.currentHeight;
            if (height != -1 && p.height != newHeight) {
                this.currentHeight = newHeight;
                p.height = newHeight;
                update = true;
            }
            // Position is always compared, so a call with unchanged x and y and -1 sizes relays
            // out only when force is set or flags or animation changed.
            if (p.x != x) {
                p.x = x;
                update = true;
            }
            if (p.y != y) {
                p.y = y;
                update = true;
            }
            final int newAnim = getAnimationStyle();
            if (newAnim != p.windowAnimations) {
                p.windowAnimations = newAnim;
                update = true;
            }
            final int newFlags = applyFlags(p.flags);
            if (newFlags != p.flags) {
                p.flags = newFlags;
                update = true;
            }

            if (update) {
                windowManager.updateViewLayout(attachedView, p);
            }
        }
    }

    @Override
    public void onBoundsChanged(int x, int y, int width, int height) {
        update(x, y, width, height);
    }

    @Override
    public void onShow() {
        FtnnLog.d("FTPopWindow", "onExtendView");
        // Makes the window take focus and receive outside-touch events while the content is
        // expanded, then pushes the new flags to the live window.
        setOutsideTouchable(true);
        setFocusable(true);
        update();
    }

    @Override
    public void onDismiss() {
        FtnnLog.d("FTPopWindow", "onCollapseView");
        // Reverts both settings; the window stays added but no longer takes focus, so keys go back
        // to the window underneath.
        setOutsideTouchable(false);
        setFocusable(false);
        update();
    }
}
