/*
 * Converts dp to pixels using the app's display density, rounding: 10dp at density 1.5 gives 15.
 */
package cn.m4399.operate.utils;

import cn.m4399.operate.OperateCenter;

public class DipUtils {
    public static int dip2px(float dpValue) {
        final float scale = OperateCenter.getInstance().getConfig().getAppContext().getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
