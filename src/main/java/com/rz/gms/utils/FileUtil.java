package com.rz.gms.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtil {

    /**
     * 读取文件内容，失败时返回空字符串
     */
    public static String readFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(bytes, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtils.e("FileUtil", "readFile fail", file, e);
            return "";
        }
    }

    public static String readFile(String dir, String fileName) {
        return readFile(new File(dir + fileName));
    }

    /**
     * 写入（覆盖）文件，dir 以分隔符结尾
     */
    public static void writeFile(String dir, String fileName, String content) {
        File file = new File(dir + fileName);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LogUtils.e("FileUtil", "writeFile fail", file, e);
        }
    }
}
