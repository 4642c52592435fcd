/*
 * Stand-in for the recharge library's resource finder: looks each resource up by name in the
 * application's package. The application context comes from RechargeCenter(Context).
 */
package cn.m4399.recharge.utils.common;

import android.content.Context;

public class FtnnRes {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    private static int find(String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int RId(String name) {
        return find(name, "id");
    }

    public static int RLayout(String name) {
        return find(name, "layout");
    }

    public static int RString(String name) {
        return find(name, "string");
    }

    public static int RDrawable(String name) {
        return find(name, "drawable");
    }

    public static int RStyle(String name) {
        return find(name, "style");
    }

    public static String RStringStr(String name) {
        return context.getString(RString(name));
    }
}
