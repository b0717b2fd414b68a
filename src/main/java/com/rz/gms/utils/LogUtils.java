/*
 * Filters each call by level. The arguments after the tag are joined with single spaces into one
 * message. That message goes to the optional LogInterface and, once init has set a directory, to
 * FileLog with a timestamp and a level letter.
 */
package com.rz.gms.utils;

import com.rz.gms.client.GMSClient;
import com.rz.gms.utils.log.FileLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SDK 日志：第一个参数为 tag，其余拼成消息；按 filter 等级过滤，
 * 输出到 setLogInterface 设置的输出，设置日志目录后同时写入 FileLog
 */
public class LogUtils {

    public interface LogInterface {
        void log(int level, String tag, String msg);
    }

    public static int filter = GMSClient.LOG_FILTER_INFO;

    private static LogInterface logInterface;

    private static boolean writeFile = false;

    public static void setLogInterface(LogInterface log) {
        logInterface = log;
    }

    /**
     * 设置日志目录，空路径不写文件
     */
    public static void init(String path) {
        if (EmptyUtils.isEmpty(path)) {
            return;
        }
        FileLog.getInstance().setLogFileDir(path);
        // Once a directory is set, file writing stays on; no code here turns it off again.
        writeFile = true;
    }

    public static void i(Object... msg) {
        log(GMSClient.LOG_FILTER_INFO, "I", msg);
    }

    public static void e(Object... msg) {
        log(GMSClient.LOG_FILTER_ERROR, "E", msg);
    }

    public static void a(Object... msg) {
        log(GMSClient.LOG_FILTER_ASSERT, "A", msg);
    }

    private static void log(int level, String levelName, Object... msg) {
        // A call is also dropped when it passes no arguments at all.
        if (filter == GMSClient.LOG_FILTER_OFF || level < filter || msg == null || msg.length == 0) {
            return;
        }
        // The first argument is only the tag. For example, e("T", "x", 3) logs tag T with the
        // message "x 3", and a lone tag gives an empty message.
        String tag = String.valueOf(msg[0]);
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < msg.length; i++) {
            sb.append(i > 1 ? " " : "").append(msg[i]);
        }
        if (logInterface != null) {
            logInterface.log(level, tag, sb.toString());
        }
        if (writeFile) {
            // Each file line reads time, level letter, slash, tag, colon, then the message, e.g.
            // "<time> E/FileUtil: readFile fail ...".
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            FileLog.getInstance().printFile(time + " " + levelName + "/" + tag + ": " + sb);
        }
    }
}
