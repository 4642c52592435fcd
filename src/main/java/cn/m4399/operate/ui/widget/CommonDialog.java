/*
 * Builds a themed dialog from a DialogParams bundle. showDialog stores the params and any
 * listeners, inflates a fresh common layout, then fills in the title area and the buttons.
 * bindButtons chooses which buttons appear from the number of labels and from which listeners are
 * already set, so listeners must be assigned before showDialog runs. The click handlers read the
 * listener fields at click time, not at bind time. None of these methods calls show() itself.
 */
package cn.m4399.operate.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 作用：主要用于绑定数据显示
 *
 * 据固定的数据来展示：右边按钮、左边按钮、标题、提示文字、logo图标，还有点击监听器
 */

public class CommonDialog extends Dialog {
    protected DialogParams params;

    /**
     * Plain data holder read by init, bindTitle and bindButtons; a logoRes of 0 hides the logo.
     */
    public static class DialogParams {
        public int logoRes;
        public String title;
        public String message;
        public String[] buttons;
        public boolean cancelable = true;
    }

    protected Context mContext;
    protected TextView messageView;//内容文本
    protected TextView titleView;//标题文本
    private LinearLayout titleContainer;
    protected Button leftButton;//左边按钮
    protected Button rightButton;//右边按钮
    protected ImageView logoView;//logo图标
    protected LeftClickListener leftListener;//左边按钮点击监听器
    protected RightClickListener rightListener;//右边按钮点击监听器
    protected View contentView;//弹出对话框的内容布局

    public interface RightClickListener {
        void onRightClick();
    }

    public interface LeftClickListener {
        void onLeftClick();
    }

    /**
     * 显示初始化对话框
     */
    public void showDialog(DialogParams params) {
        // Replaces any earlier params, so a repeated call inflates and binds everything again from
        // the new values.
        this.params = params;
        init();
        bindTitle();
        bindButtons();
    }

    /**
     * 显示对话框
     */
    public void showDialog(DialogParams params, final RightClickListener rightClickListener, final LeftClickListener leftClickListener) {
        // Listeners are stored before binding because bindButtons consults them to pick the single
        // button when only one label is given.
        this.params = params;
        this.rightListener = rightClickListener;
        this.leftListener = leftClickListener;
        init();
        bindTitle();
        bindButtons();
    }

    /**
     * Set after showDialog, this still changes what a bound right button calls, since its handler
     * reads the field on each click, but it does not change which buttons are visible.
     */
    public void setRightListener(RightClickListener rightListener) {
        this.rightListener = rightListener;
    }

    public void setLeftListener(LeftClickListener leftListener) {
        this.leftListener = leftListener;
    }

    /**
     * 绑定标题
     */
    private void bindTitle() {
        titleContainer = (LinearLayout) contentView.findViewById(FtnnRes.RId("dialog_title_container"));
        messageView = (TextView) contentView.findViewById(FtnnRes.RId("tv_dialog_msg"));
        titleView = (TextView) titleContainer.findViewById(FtnnRes.RId("tv_dialog_title"));
        logoView = (ImageView) titleContainer.findViewById(FtnnRes.RId("iv_dialog_title_logo"));

        messageView.setText(params.message);
        titleView.setText(params.title);
        // 0 is never a valid Android resource id, so it means no logo and collapses the image
        // view.
        if (params.logoRes == 0) {
            logoView.setVisibility(View.GONE);
        } else {
            logoView.setVisibility(View.VISIBLE);
            logoView.setImageResource(params.logoRes);
        }
    }

    /**
     * 绑定按钮
     */
    protected void bindButtons() {
        int len = params.buttons.length;
        leftButton = (Button) contentView.findViewById(FtnnRes.RId("btn_dialog_left"));
        rightButton = (Button) contentView.findViewById(FtnnRes.RId("btn_dialog_right"));
        // Example: buttons {"OK"} with only rightListener set hides the left button and labels the
        // right one "OK"; with both listeners set, the left one is used; with neither set, both
        // buttons keep their layout state and get no click handler.
        switch (len) {
            case 0://不显示按钮
                leftButton.setVisibility(View.GONE);
                rightButton.setVisibility(View.GONE);
                break;
            case 1://只有一个按钮时，按已设置的监听器显示左边或右边按钮
                if (leftListener != null) {//设置了左边点击监听器
                    rightButton.setVisibility(View.GONE);
                    leftButton.setText(params.buttons[0]);//显示第一个按钮
                    bindLeftClick();//绑定左按钮监听器
                } else if (rightListener != null) {//右边按钮监听器
                    leftButton.setVisibility(View.GONE);
                    rightButton.setText(params.buttons[0]);
                    bindRightClick();//绑定右按钮监听器
                }
                break;
            case 2://当内容有两个就显示左边按钮和右边按钮
                leftButton.setVisibility(View.VISIBLE);
                rightButton.setVisibility(View.VISIBLE);
                leftButton.setText(params.buttons[0]);
                rightButton.setText(params.buttons[1]);
                bindRightClick();
                bindLeftClick();
                break;
            default://超过两个的，什么也不干，不做处理
        }
    }

    private void bindLeftClick() {
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leftListener.onLeftClick();
            }
        });
    }

    private void bindRightClick() {
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rightListener.onRightClick();
            }
        });
    }

    public CommonDialog(Context context) {
        // The no-title feature has to be requested before any content is set, which is why it
        // happens here in the constructor.
        super(context, FtnnRes.RStyle("m4399DialogStyle"));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = context;
    }

    /**
     * The layout-id overload does nothing; init supplies content through the View overload, which
     * this does not touch.
     */
    @Override
    public void setContentView(int layoutResId) {

    }

    /**
     * Each call inflates a new view with no parent, so the views found by the bind methods always
     * belong to the latest showDialog call.
     */
    private void init() {
        contentView = LayoutInflater.from(mContext)
                .inflate(FtnnRes.RLayout("m4399_ope_dialog_common"), null);
        setContentView(contentView);
        setCancelable(params.cancelable);
    }

}
