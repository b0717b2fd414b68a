/*
 * Reads whole text files and overwrites them as UTF-8 through java.nio Files. IO failures are
 * logged through LogUtils instead of being thrown.
 */
package com.rz.gms.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {

    /**
     * 读取文件内容，失败时返回空字符串
     */
    public static String readFile(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtils.e("FileUtil", "readFile fail", file, e);
            return "";
        }
    }

    public static String readFile(String dir, String fileName) {
        // The path is plain concatenation, so dir needs a trailing separator: "logs" + "a.txt"
        // gives "logsa.txt".
        return readFile(new File(dir + fileName));
    }

    /**
     * 写入（覆盖）文件，dir 以分隔符结尾
     */
    public static void writeFile(String dir, String fileName, String content) {
        File file = new File(dir + fileName);
        File parent = file.getParentFile();
        // Missing parent directories are created first. The result of mkdirs is not checked, so a
        // failure there shows up as the write's IOException.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LogUtils.e("FileUtil", "writeFile fail", file, e);
        }
    }
}
