/*
 * Stand-in for the recharge library's SharedPreferences helper.
 */
package cn.m4399.recharge.utils.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class SharedPrefUtils {
    private final SharedPreferences prefs;

    public SharedPrefUtils(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getProperty(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void setProperty(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public void setProperties(Map<String, String> values) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }
}
