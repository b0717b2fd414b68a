/*
 * Writes log lines to files on a single background HandlerThread, so callers never block on disk
 * I/O. printFile wraps each line in a Message; getHandler lazily starts the thread named
 * file-logger, and LogWriterCallback opens the file for the current name, writes one line and
 * closes it again. setLogFileDir sets the target directory and, if the directory changes while a
 * thread runs, quits that thread so the next printFile starts a new one. DATE_FORMAT serves only
 * as the lock guarding sHandler and sLogsDirectory.
 */
package com.rz.gms.utils.log;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.rz.gms.utils.CommonUtils;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Calendar;

public class FileLog {
    /**
     * volatile so the unlocked first check in getHandler sees a handler published by another
     * thread.
     */
    private volatile Handler sHandler = null;
    private File sLogsDirectory = null;
    private final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    /**
     * 2 MiB (2,097,152 bytes); an existing file at or above this size is overwritten instead of
     * appended to.
     */
    private static final long MAX_LOG_FILE_SIZE = 2 * 1024 * 1024;
    /**
     * The what code of every log message; handleMessage does not inspect it.
     */
    private static int NORMAL_MSG = 0;

    private static FileLog instance = null;

    public static FileLog getInstance(){
        if(instance == null){
            synchronized(FileLog.class) {
                if(instance == null){
                    instance = new FileLog();
                }
            }
        }
        return instance;
    }

    public void setLogFileDir(String path){
        if(TextUtils.isEmpty(path)){
            return ;
        }
        synchronized (DATE_FORMAT) {
            // File equality compares paths, so setting the same path again keeps the running
            // thread.
            if(sHandler != null && !new File(path).equals(sLogsDirectory)) {
                releaseHandler();
            }
            sLogsDirectory = new File(path);
        }
    }

    private void releaseHandler(){
        synchronized (DATE_FORMAT) {
            if (sHandler == null) {
                return;
            }
            HandlerThread t = (HandlerThread)sHandler.getLooper().getThread();
            // quitSafely lets messages already due be handled before the looper stops; sHandler is
            // then cleared so getHandler creates a new thread.
            t.quitSafely();
            sHandler = null;
        }
    }

    private Handler getHandler() {
        if (sHandler == null) {
            synchronized(DATE_FORMAT) {
                if (sHandler == null) {
                    HandlerThread logThread = new HandlerThread("file-logger");
                    logThread.start();
                    sHandler = new Handler(logThread.getLooper(), new LogWriterCallback());
                }
            }
        }
        return sHandler;
    }

    /**
     * Returns without waiting for the write; messages sent before a directory is set are consumed
     * and dropped by handleMessage.
     */
    public void printFile(String log){
        Handler handler = getHandler();
        Message msg = Message.obtain(handler, NORMAL_MSG, log);
        msg.sendToTarget();
    }

    /**
     * The file name is the CommonUtils.getCurrentDayTime() string plus .log, so lines share a file
     * while that string stays the same.
     */
    private static String getFileName() {
        return CommonUtils.getCurrentDayTime() + ".log";
    }

    private class LogWriterCallback implements Handler.Callback {

        private String mCurrentFileName = null;
        /**
         * Kept between messages and recomputed only when the target file already exists.
         */
        private boolean append = false;
        @Override
        public boolean handleMessage(Message msg) {
            PrintWriter writer = null;
            String logMessage = (String)msg.obj;
            String currentFileName = getFileName();
            if (!currentFileName.equals(mCurrentFileName)) {
                closeIo(writer);
            }
            try {
                mCurrentFileName = currentFileName;
                // With no directory set, or one that cannot be created, the line is dropped and
                // true marks the message as handled.
                if(sLogsDirectory == null){
                    return true;
                }
                if(!sLogsDirectory.exists()) {
                    if (!sLogsDirectory.mkdirs()){
                        return true;
                    }
                }
                File logfile = new File(sLogsDirectory.getAbsolutePath() + File.separator
                        + currentFileName);
                if (logfile.exists()) {
                    Calendar maxCal = Calendar.getInstance();
                    maxCal.setTimeInMillis(logfile.lastModified());
                    maxCal.add(Calendar.HOUR, 24);
                    Calendar now = Calendar.getInstance();
                    // Appends only if the file was modified within the last 24 hours and is under
                    // MAX_LOG_FILE_SIZE. For example, a 3 MB file starts over with just this line,
                    // since FileWriter with append false truncates it.
                    append = now.before(maxCal)
                            && logfile.length() < MAX_LOG_FILE_SIZE;
                }
                // The writer is opened and closed for every message, so each line is on disk once
                // handleMessage returns.
                writer = new PrintWriter(new BufferedWriter(new FileWriter(logfile, append)));
                writer.println(logMessage);
                writer.flush();
                closeIo(writer);
            } catch (IOException e) {
                closeIo(writer);
                // A write failure stops the logging thread; the next printFile starts a fresh one.
                releaseHandler();
            }
            return true;
        }

        void closeIo(Closeable c){
            if(c != null){
                try {
                    c.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
