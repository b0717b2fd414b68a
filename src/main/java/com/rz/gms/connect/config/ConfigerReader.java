/*
 * Loads the SDK's server configuration, trying the server first and falling back to a cached local
 * file. readConfigInfo stores the callback, then either reads the cache directly when there is no
 * network, or starts a 3000 ms timeout and issues an HTTP GET. Whichever of server success, server
 * failure or timeout happens first sets isReadFromServerFinishOrTimeout, and only that path
 * reports to the callback or falls back to the cache. Every accepted configuration, from server or
 * file, passes setSocketIOUrl, which stores the parsed bean in ConstantConfigure.configBean. Valid
 * server bodies are also written to the cache file.
 */
package com.rz.gms.connect.config;

import com.rz.gms.BuildConfig;
import com.rz.gms.ErrorInfo;
import com.rz.gms.GMSSdkContext;
import com.rz.gms.ResultCallback;
import com.rz.gms.connect.DebugInfoInstance;
import com.rz.gms.invite.timer.Timers;
import com.rz.gms.utils.EmptyUtils;
import com.rz.gms.utils.FileUtil;
import com.rz.gms.utils.JsonUtils;
import com.rz.gms.utils.LogUtils;
import com.rz.gms.utils.OkhttpUtils;

import java.io.File;

public class ConfigerReader {

    private GMSSdkContext context;

    private static final int DB_DOMAIN_DEV = 0;
    private static final int DB_DOMAIN_NET = 1;

    private int usedDBNetDomain = DB_DOMAIN_NET;

    private static final int CONFIGURE_REQUEST_TIMEOUT = 3000;

    private ResultCallback requestConfigCallback;

    private static final String DevDomainConfigFileName = "dev_verconfigfile";
    private static final String NetDomainconfigFileName = "net_verconfigfile";
    private static final String BASE_URL_NET = "https://api.config-service.example";
    private static final String BASE_URL_DEV = "https://api-dev.config-service.example";

    private static final boolean SHOW_LOG = BuildConfig.showConfigureLog;
    private static final String TAG = "ConfigerReader";

    /**
     * Arbitrates the race between the HTTP reply and the timeout runnable; reset to false at the
     * start of each server read.
     */
    private boolean isReadFromServerFinishOrTimeout = false;

    /**
     * 服务请求的地址
     */
    private String configUrl;

    private String appId;

    public ConfigerReader(GMSSdkContext context, String appId, String configUrl) {
        this.context = context;
        this.configUrl = configUrl;
        this.appId = appId;
    }

    public void readConfigInfo(ResultCallback callback) {

        this.requestConfigCallback = callback;

        // readConfigInfo must run before any read path, because both readFromServer and
        // readLocalConfig call requestConfigCallback.
        if (context.checkNetWork()) {
            isReadFromServerFinishOrTimeout = false;
            Timers.getInstance().postRunnableDelay(readFromServerTimeoutRunnable, CONFIGURE_REQUEST_TIMEOUT);
            readFromServer();
        } else {
            readLocalConfig();
        }
    }

    private Runnable readFromServerTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // The timer is not cancelled on a reply, so this check makes a late timeout do nothing
            // once the request has already finished.
            if (isReadFromServerFinishOrTimeout) {
                return;
            }

            isReadFromServerFinishOrTimeout = true;

            log("readFromServer timeout");

            readLocalConfig();
        }
    };

    private void log(String logInfo) {
        if (SHOW_LOG) {
            if (EmptyUtils.isEmpty(logInfo)) {
                return;
            }
            LogUtils.e(TAG, logInfo);
        }
    }

    public String getServerUrl() {

        StringBuffer sbURL = new StringBuffer();

        if (!EmptyUtils.isEmpty(configUrl)) {
            sbURL.append(configUrl);
        } else {
            sbURL.append(baseServerBaseUrl());
        }
        // Records only the base URL, before the config path and appId are appended.
        DebugInfoInstance.INSTANCE.setApiServer(sbURL.toString());
        // With base B and appId A the result is B + "/config/api/v1/gms-server?appId=" + A; an
        // empty configUrl falls back to the domain chosen by usedDBNetDomain.
        sbURL.append("/config/api/v1/gms-server?appId=").append(appId);

        return sbURL.toString().trim();
    }

    private String baseServerBaseUrl() {

        // Any value other than the two known domains falls back to the net URL.
        switch (usedDBNetDomain) {
            case DB_DOMAIN_DEV:
                return BASE_URL_DEV;
            case DB_DOMAIN_NET:
                return BASE_URL_NET;
            default:
                return BASE_URL_NET;
        }
    }

    /**
     * 从服务端读取配置信息
     */
    private void readFromServer() {

        String url = getServerUrl();
        log("readFromServer：url:" + url);

        OkhttpUtils.getInstance().get(url, new OkhttpUtils.ResultCallback() {
            @Override
            public void onSuccess(Object data) {

                // 保存到本地
                String configContent = data.toString();
                // Parsing and caching happen before the flag check, so even a reply arriving after
                // the timeout updates ConstantConfigure.configBean and the cache file, but it does
                // not call the callback again.
                boolean validConfig = setSocketIOUrl(configContent);
                if (validConfig) {
                    // Only bodies that pass validation are written, so the cache is never replaced
                    // by an invalid response.
                    FileUtil.writeFile(context.getConfigDir(), getConfigFileName(), configContent);
                }
                if (!isReadFromServerFinishOrTimeout) {
                    isReadFromServerFinishOrTimeout = true;
                    if (validConfig) {
                        requestConfigCallback.onSuccess(null);
                    } else {
                        log("readFromServer invalid body: " + configContent);
                        // An invalid body is treated like a failure: it falls back to whatever the
                        // cache holds.
                        readLocalConfig();
                    }
                }
            }

            @Override
            public void onFail(Exception e) {
                if (!isReadFromServerFinishOrTimeout) {
                    isReadFromServerFinishOrTimeout = true;
                    log("readFromServer onFail:" + e.getMessage());
                    readLocalConfig();
                }
            }
        });

    }

    /**
     * 从本地文件中读取配置信息
     */
    private void readLocalConfig() {
        File file = new File(getLocalConfigPath());
        // A missing cache reports error code -1, which is what an offline first run or a failed
        // first request ends in.
        if (!file.exists()) {
            log("readLocalConfig file not exists");
            requestConfigCallback.onFailure(new ErrorInfo(-1, "readConfig fail"));
            return;
        }
        String localConfigContent = FileUtil.readFile(context.getConfigDir(), getConfigFileName());
        log("readLocalConfig: " + localConfigContent);
        if (setSocketIOUrl(localConfigContent)) {
            requestConfigCallback.onSuccess(null);
        } else {
            requestConfigCallback.onFailure(new ErrorInfo(-1, "set socket io url fail"));
        }
    }

    private String getConfigFileName() {
        // Dev and net domains use separate cache files, so a config cached for one domain is never
        // read for the other.
        return usedDBNetDomain == DB_DOMAIN_NET ? NetDomainconfigFileName : DevDomainConfigFileName;
    }

    private String getLocalConfigPath() {
        return context.getConfigDir() + getConfigFileName();
    }

    /**
     * 解析服务器配置，有效时保存到 ConstantConfigure
     */
    private boolean setSocketIOUrl(String configContent) {

        if (EmptyUtils.isEmpty(configContent)) {
            return false;
        }

        ConfigBean bean = JsonUtils.GsonToBean(configContent, ConfigBean.class);
        if (bean == null) {
            return false;
        }

        // A config is accepted only with code 200, non-null data and at least one tavern server;
        // any other body leaves the previous configBean unchanged.
        if (bean.code != 200 || bean.data == null
                || bean.data.tavernServers == null
                || bean.data.tavernServers.size() <= 0) {
            return false;
        }
        ConstantConfigure.configBean = bean;
        log("setSocketIOUrl success, configContent:" + configContent);
        return true;
    }
}
