package cn.m4399.operate.utils;

import cn.m4399.recharge.utils.common.FtnnLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ApkChannelReader {
    /**
     * 获取APK的渠道号
     *
     * @param apkPath APK文件的完整路径
     * @return 该APK的渠道号。如果没有找到渠道号，则返回空字符串
     */
    public static String getChannelName(String apkPath) {
        if (apkPath == null || apkPath.equals("")) {
            return "";
        }
        File file = new File(apkPath);
        if (!file.exists()) {
            return "";
        }

        // Stays empty when no matching entry exists or reading fails; IOExceptions are only
        // logged, never thrown.
        String channelName = "";
        ZipInputStream zin = null;
        try {
            FileInputStream fin = new FileInputStream(apkPath);
            zin = new ZipInputStream(new BufferedInputStream(fin));
            ZipEntry ze;

            while ((ze = zin.getNextEntry()) != null) {
                String name = ze.getName();
                // The channel is the first empty directory entry whose name contains "assets" and
                // names a folder after its first slash; for "assets/abc/" the text between the first
                // slash and the final character gives "abc", and "assets/" itself is passed over.
                if (name.indexOf("assets") != -1 && ze.isDirectory() && ze.getSize() == 0
                        && name.indexOf("/") < name.length() - 1) {
                    channelName = name
                            .substring(name.indexOf("/") + 1, name.length() - 1);
                    FtnnLog.d("FtnnUtils", "channel name "
                            + channelName);
                    // Stops at the first match, so later matching entries are ignored.
                    zin.closeEntry();
                    break;
                }
                zin.closeEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (zin != null)
                    zin.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return channelName;
    }
}
