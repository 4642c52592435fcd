/*
 * Stand-in for the recharge library's property store: a java.util.Properties file under the app's
 * own files, in the given folder.
 */
package cn.m4399.recharge.utils.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class PropertyUtils {
    private final File file;

    public PropertyUtils(Context context, String folder, String fileName) {
        File dir = new File(context.getFilesDir(), folder);
        dir.mkdirs();
        file = new File(dir, fileName);
    }

    private synchronized Properties load() {
        Properties props = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                FtnnLog.w("PropertyUtils", "Unable to read " + file + ": " + e.getMessage());
            }
        }
        return props;
    }

    public String getProperty(String key) {
        return load().getProperty(key);
    }

    public String getProperty(String key, String defValue) {
        return load().getProperty(key, defValue);
    }

    public synchronized void setProperty(String key, String value) {
        Properties props = load();
        props.setProperty(key, value);
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        } catch (IOException e) {
            FtnnLog.w("PropertyUtils", "Unable to write " + file + ": " + e.getMessage());
        }
    }
}
