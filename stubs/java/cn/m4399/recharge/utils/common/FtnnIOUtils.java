/*
 * Stand-in for the recharge library's file helpers.
 */
package cn.m4399.recharge.utils.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FtnnIOUtils {
    /** Writes the text as the whole file; a null text writes an empty file. */
    public static void writeFile(File file, String content) {
        try {
            Files.write(file.toPath(),
                    (content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            FtnnLog.w("FtnnIOUtils", "Unable to write " + file + ": " + e.getMessage());
        }
    }

    /** The file's text, or null when it cannot be read. */
    public static String readFile(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
