/*
 * Title bar widget that inflates its own layout into itself on construction and lets callers
 * change the title text.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnRes;

public class NavigationBarView extends LinearLayout {
    LinearLayout rightViewGroup = null;
    TextView titleView = null;

    public NavigationBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    private void init(Context context) {
        // Inflating with this as the root attaches the layout's children directly, so the lookups
        // below search the views just added; setTitle skips quietly if the title view was not
        // found.
        View view = LayoutInflater.from(context).inflate(FtnnRes.RLayout("m4399_ope_view_navigation_bar"), this);
        this.rightViewGroup = (LinearLayout) view.findViewById(FtnnRes.RId("navigation_right_view_group"));
        titleView = (TextView) view.findViewById(FtnnRes.RId("navigation_title"));
    }

    public void setTitle(String title) {
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }
}
