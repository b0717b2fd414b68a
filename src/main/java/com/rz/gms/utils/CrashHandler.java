/*
 * Installs a process-wide handler that saves each uncaught exception as a JSON error record
 * appended to a log file, then passes the crash to the previous handler or kills the process. init
 * must run first: it stores the context, checks permission, chains the handler and starts
 * uploading earlier logs. The upload runs on ThreadPoolManager, splits stored text into records,
 * posts them as one JSON list, and deletes the upload file only on reported success.
 */
package com.rz.gms.utils;

import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.rz.gms.BuildConfig;
import com.rz.gms.bean.ErrorMsgBean;

import io.socket.ThreadPoolManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.FormBody;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";

    private static CrashHandler myCrashHandler;

    private Context context;

    /* 每次的错误日志用之前定义的splitStr切分，之后批量上传的时候用来切分出多条个errorBean再发送 */
    private static final String splitStr = "2f93ad880ce1f6d8";

    private static String LOG_UPLOAD_URL = "https://log.crash-collector.example/client/sdk-android";

    private Thread.UncaughtExceptionHandler mDefaultCrashHandler;

    private static final String KEY = "result";

    private ErrorMsgBean emBean;

    private CrashHandler() {
    }

    /**
     * Lazily creates the single shared instance; synchronized so concurrent first calls cannot
     * create two.
     */
    public synchronized static CrashHandler getInstance() {
        if (myCrashHandler != null)
            return myCrashHandler;
        myCrashHandler = new CrashHandler();
        return myCrashHandler;
    }

    /**
     * Returns before installing anything when the context is null or the permission check fails,
     * so no crash is recorded then.
     */
    public void init(Context ctx) {
        context = ctx;
        if (context == null) {
            return;
        }

        boolean hasPermission = LogCollectorUtility.hasPermission(this.context);
        if (hasPermission == false) {
            return;
        }

        // Kept before replacing so crashes still reach the prior handler after this one has logged
        // them.
        mDefaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        uploadFile();
    }


    @Override
    public synchronized void uncaughtException(Thread thread, Throwable ex) {
        String appVerName = LogCollectorUtility.getVerName(context);
        String appVerCode = LogCollectorUtility.getVerCode(context);
        String osVer = Build.VERSION.RELEASE;
        String vendor = Build.MANUFACTURER;
        String model = Build.MODEL;

        String mid = LogCollectorUtility.getMid(context);
        String errMsg = LogCollectorUtility.getErrorInfo(ex);
        String errTime = new SimpleDateFormat("yy-MM-dd HH:mm:ss").format(new Date());
        emBean = new ErrorMsgBean(appVerName, appVerCode, osVer, vendor, model, mid, errTime, errMsg);
        // The separator after each record lets the uploader split a file holding several crashes.
        LogFileStorage.getInstance(context).saveLogFile2Internal(JsonUtils.GsonString(emBean) + splitStr);

        ex.printStackTrace();

        // With no prior handler the process is killed here, after the record is written.
        if (mDefaultCrashHandler != null) {
            mDefaultCrashHandler.uncaughtException(thread, ex);
        } else {
            Process.killProcess(Process.myPid());
        }

    }

    private String lastErrorLog;

    public void uploadFile() {
        // Chosen on the calling thread; the worker only sees this file.
        final File file = LogFileStorage.getInstance(context).getUploadLogFile();
        ThreadPoolManager.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                if (context != null) {
                    // Runs even when there is no upload file.
                    LogFileStorage.getInstance(context).deleteSdcardLog();
                }

                if (file == null) {
                    return;
                }
                lastErrorLog = FileUtil.readFile(file).toString();
                boolean uploadResult = true;
                try {
                    List<ErrorMsgBean> errorMsgBeanList = new ArrayList<>();
                    // A file holding two records, each followed by the separator, yields two JSON
                    // strings, because String.split drops the trailing empty string.
                    String[] list = lastErrorLog.split(splitStr);
                    for (String s : list) {
                        ErrorMsgBean bean = JsonUtils.GsonToBean(s, ErrorMsgBean.class);
                        errorMsgBeanList.add(bean);
                    }
                    // All records go out in one request under the form key held in KEY.
                    uploadResult = uploadFile(LOG_UPLOAD_URL, KEY, JsonUtils.GsonString(errorMsgBeanList));

                    // On failure the file stays, so a later uploadFile call sends the same records
                    // again.
                    if (uploadResult) {
                        LogFileStorage.getInstance(context).deleteUploadLogFile();
                    } else {
                        if (BuildConfig.DEBUG) {
                            Log.d(TAG, "upload log fail");
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static boolean uploadFile(String url, String key, String value)
            throws IOException {

        FormBody formBody = new FormBody.Builder().add(key, value).build();
        // A one-element array lets the anonymous callback set a flag this method can return.
        final boolean[] uploaded = {false};
        OkhttpUtils.getInstance().postSyn(url, formBody, new OkhttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String data) {
                uploaded[0] = true;
            }

            @Override
            public void onFail(Exception e) {
            }
        });
        // True only if onSuccess ran before postSyn returned; a failure, or a callback that has
        // not run yet, gives false.
        return uploaded[0];
    }
}
