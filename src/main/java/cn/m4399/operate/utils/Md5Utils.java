/*
 * Computes a file's MD5 digest by streaming the file through a DigestInputStream, then renders the
 * digest as lowercase hex. It returns null for a missing file, a path that is not a regular file,
 * or a failed read.
 */
package cn.m4399.operate.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
    private static String toHex(MessageDigest md) {
        if (md == null) {
            return null;
        }
        byte[] result = md.digest();
        StringBuffer strBuffer = new StringBuffer();
        for (int i = 0; i < result.length; i++) {
            // Pads single-digit bytes, so 0x0A becomes "0a" and 0xFF & -1 gives "ff". The 16 MD5
            // bytes always yield 32 characters.
            if (Integer.toHexString(0xFF & result[i]).length() == 1) {
                strBuffer.append("0").append(
                        Integer.toHexString(0xFF & result[i]));
            } else {
                strBuffer.append(Integer.toHexString(0xFF & result[i]));
            }
        }
        return strBuffer.toString();
    }

    /**
     * 根据文件计算MD5
     *
     * @param file 传入文件
     * @return 返回MD5
     */
    public static String computeFileMd5(File file) {
        // Directories and missing files skip hashing and fall through to return null.
        if (file != null && file.exists() && file.isFile()) {
            MessageDigest digest = null;
            DigestInputStream dis = null;
            try {
                digest = MessageDigest.getInstance("MD5");
                dis = new DigestInputStream(new FileInputStream(file),
                        digest);
                byte[] buffer = new byte[1024];
                // Each read updates the digest as a side effect, so the buffer contents are never
                // used.
                while (dis.read(buffer) != -1) {
                    // 一直读、一直算
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (IOException e) {
                // Discarding the digest makes a partial read return null instead of a hash of part
                // of the file.
                digest = null;
                e.printStackTrace();
            } catch (Exception e) {
                digest = null;
                e.printStackTrace();
            } finally {
                try {
                    if (dis != null) {
                        dis.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // If MD5 is unavailable, getInstance threw before digest was assigned, so this also
            // returns null.
            return toHex(digest);
        }
        return null;

    }
}
