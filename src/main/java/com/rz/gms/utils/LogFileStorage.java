/*
 * Keeps one crash log file in the app's private files directory. saveLogFile2Internal appends
 * records to it, getUploadLogFile hands it out only when it is non-empty, and deleteUploadLogFile
 * removes it. A separate method deletes a file of the same name from the app's external storage.
 */
package com.rz.gms.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 崩溃记录文件：追加保存在应用私有目录，上传后删除
 */
public class LogFileStorage {

    private static final String LOG_FILE_NAME = "gms_crash.log";

    private static LogFileStorage instance;

    private Context context;

    private LogFileStorage() {
    }

    public static synchronized LogFileStorage getInstance(Context context) {
        if (instance == null) {
            instance = new LogFileStorage();
        }
        // The stored context is replaced with the application context on every call, so an
        // Activity passed in is not kept.
        instance.context = context.getApplicationContext();
        return instance;
    }

    public boolean saveLogFile2Internal(String logText) {
        // MODE_APPEND adds to earlier records instead of overwriting them, and try-with-resources
        // closes the stream.
        try (OutputStream out = context.openFileOutput(LOG_FILE_NAME, Context.MODE_APPEND)) {
            out.write(logText.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            LogUtils.e("LogFileStorage", "saveLogFile2Internal fail", e);
            return false;
        }
    }

    /**
     * 待上传的记录文件，没有记录时返回 null
     */
    public File getUploadLogFile() {
        File file = new File(context.getFilesDir(), LOG_FILE_NAME);
        return file.exists() && file.length() > 0 ? file : null;
    }

    public boolean deleteUploadLogFile() {
        return new File(context.getFilesDir(), LOG_FILE_NAME).delete();
    }

    /**
     * 删除外部存储上的记录文件
     */
    public boolean deleteSdcardLog() {
        File dir = context.getExternalFilesDir(null);
        return dir != null && new File(dir, LOG_FILE_NAME).delete();
    }
}
