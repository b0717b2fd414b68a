/*
 * Wraps one shared OkHttpClient and sends GET, form POST and JSON POST requests, either
 * asynchronously through doResult or on the calling thread through doSynTask, and reports results
 * through ResultCallback. The client is built once in the private constructor with a bounded
 * thread pool, dispatcher limits, short timeouts and a socket factory backed by the platform's
 * default trust store from SSLSocketClient. Some request paths add the header from getUserAgent;
 * getSyn and the body-less POST paths do not. The synchronous path keeps its latest Call in
 * startDownCall, so closeDownLoadTask can cancel it together with every call the dispatcher
 * tracks.
 */
package com.rz.gms.utils;

import com.rz.gms.BuildConfig;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkhttpUtils {
    /**
     * Header name that the request builders replace with the value from getUserAgent.
     */
    public static final String USER_AGENT = "User-Agent";
    /**
     * Content type for postJson bodies, so the JSON text is encoded as UTF-8.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    // http请求用户代理
    private static final String APP_PACKNAME = "AppPackage/";
    private static final String SDK_VERSION = "AndroidSdkVersion/";
    private static final String SDK_BUILDTIME = "AndroidBuildTime/";
    private static final String SDK_GIT_BRANCH = "AndroidGitBranch/";
    private static final String SDK_GIT_COMMITID = "AndroidGitCommitId/";
    private static final String SEPARATE = ";";
    private static final String ROOMID = "RoomId/";
    private static final String JOIN_ROOM = "JoinRoomType/";
    /**
     * Holder class: the JVM initialises instance only on first access to OkhttpUtilsHolder, so the
     * client is built lazily and once, under class-initialisation locking.
     */
    private static class OkhttpUtilsHolder {
        private static OkhttpUtils instance = new OkhttpUtils();
    }

    /**
     * Shared by all requests; its dispatcher is what closeAllRequest and closeDownLoadTask cancel.
     */
    private OkHttpClient mOkHttpClient;
    private RequestBody body;
    /**
     * Most recent Call started by doSynTask; each synchronous request overwrites it, so
     * closeDownLoadTask can cancel only the latest one directly.
     */
    private Call startDownCall;

    //单例
    private OkhttpUtils() {
        ExecutorService executorService;
        Dispatcher dispatcher;
        // Pool for asynchronous calls: one core thread, up to five threads, idle extras kept five
        // minutes and at most 64 queued tasks. Threads beyond the first start only once 64 tasks
        // are waiting, and when the queue is full and five threads are busy, DiscardOldestPolicy
        // drops the oldest queued task.
        executorService = new ThreadPoolExecutor(1, 5, 5, TimeUnit.MINUTES,
                new LinkedBlockingQueue<Runnable>(64),
                new ThreadPoolExecutor.DiscardOldestPolicy());
        dispatcher = new Dispatcher(executorService);
        // At most 10 asynchronous calls run at once, and at most 5 to the same host; further calls
        // wait in the dispatcher's own queue before they reach the executor.
        dispatcher.setMaxRequests(10);
        dispatcher.setMaxRequestsPerHost(5);

        SSLSocketClient sslSocketClient = new SSLSocketClient();
        // getTrustManager returns null when the default trust store cannot be read or does not
        // hold exactly one X509TrustManager; the custom socket factory is then skipped and OkHttp
        // keeps its own defaults.
        TrustManager[] managers = sslSocketClient.getTrustManager();
        X509TrustManager x509TrustManager = null;
        if(managers != null){
            x509TrustManager = (X509TrustManager) managers[0];
        }
        // Failed connections are not retried silently; connecting may take up to 8 seconds, and
        // each read or write may stall up to 5 seconds before the call fails with an IOException.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().retryOnConnectionFailure(false)
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS);
        if(x509TrustManager != null){
              // OkHttp needs the trust manager alongside the factory; getSSLSocketFactory builds a
              // fresh context from a second call to getTrustManager.
              builder.sslSocketFactory(sslSocketClient.getSSLSocketFactory(),x509TrustManager);
        }
        builder.hostnameVerifier(sslSocketClient.getHostnameVerifier())
                .dispatcher(dispatcher)
                .connectionPool(new ConnectionPool(5, 1, TimeUnit.SECONDS))
                .build();
        mOkHttpClient = builder.build();
    }

    /**
     * Returns the single shared instance created by OkhttpUtilsHolder.
     */
    public  static OkhttpUtils getInstance(){
        if(OkhttpUtilsHolder.instance == null){
            synchronized(OkhttpUtilsHolder.instance){
                if(OkhttpUtilsHolder.instance == null){
                    OkhttpUtilsHolder.instance =  new OkhttpUtils();
                }
            }
        }
        return OkhttpUtilsHolder.instance;
    }

    /**
     * Asynchronous GET with the custom User-Agent. A url that EmptyUtils.isEmpty rejects returns
     * without calling the callback; otherwise the callback receives the body as a String on a pool
     * thread.
     */
    public void get(String url,ResultCallback callback){
        if(EmptyUtils.isEmpty(url)){
            return ;
        }
        Request request = new Request.Builder()
                .removeHeader(USER_AGENT)
                .addHeader(USER_AGENT,getUserAgent())
                .url(url)
                .build();
        doResult(callback,request);
    }

    /**
     * Blocking GET on the calling thread without the custom User-Agent, so it must not run on
     * Android's main thread. Returns the Response even for a non-2xx status, or null for an empty
     * url or an IOException; the caller owns the Response and must close it.
     */
    public Response getSyn(String url){
        if(EmptyUtils.isEmpty(url)){
            return null;
        }
        Response response = null;
        Request request = new Request.Builder()
                .url(url)
                .build();
        try {
            response = mOkHttpClient.newCall(request).execute();
            return response;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Blocking GET that hands the raw Response to onSuccess; doSynTask closes it as soon as
     * onSuccess returns, so the callback must read the body before returning.
     */
    public void getSyn(String url,ResultCallback callback){
        if(EmptyUtils.isEmpty(url)){
            return ;
        }
        Request request = new Request.Builder()
                .url(url)
                .build();
        doSynTask(request, callback, true);
    }

    /**
     * Cancels the latest synchronous call, then every queued or running call of the shared
     * dispatcher, so async requests from get, post and postJson end too. Cancelled async calls
     * report through onFail, and a blocked synchronous call throws an IOException into doSynTask.
     */
    public void closeDownLoadTask(){
        if(startDownCall != null){
            startDownCall.cancel();
            startDownCall = null;
        }
        if(mOkHttpClient != null && mOkHttpClient.dispatcher() != null){
            mOkHttpClient.dispatcher().cancelAll();
        }
    }

    /**
     * Cancels every dispatcher call but leaves startDownCall set.
     */
    public void closeAllRequest(){
        mOkHttpClient.dispatcher().cancelAll();
    }

    /**
     * A null body sends a plain GET without the custom User-Agent; otherwise it sends a form POST
     * with the header. Both go through doResult asynchronously.
     */
    public void post(String url, FormBody body,ResultCallback callback){
        if(EmptyUtils.isEmpty(url)){
            return ;
        }
        Request request;
        if(body == null){ //get方式
            request = new Request.Builder()
                    .url(url)
                    .build();
        }else {
            request = new Request.Builder()
                    .removeHeader(USER_AGENT)
                    .addHeader(USER_AGENT,getUserAgent())
                    .url(url)
                    .post(body)
                    .build();
        }

        doResult(callback,request);
    }

    /**
     * Runs request on the calling thread and reports once. Only 2xx counts as success, and doget
     * selects whether onSuccess gets the Response or the body String. A non-2xx status becomes an
     * IOException carrying response.toString(), and network errors go to onFail directly. The
     * finally block closes the response after the callback, which is why a Response passed on must
     * be consumed inside onSuccess.
     */
    private void doSynTask(Request request,ResultCallback callback,boolean doget){
        Response response = null;
        try{
            // Stored before execute, so closeDownLoadTask on another thread can cancel the call
            // while it blocks.
            startDownCall =  mOkHttpClient.newCall(request);
            response = startDownCall.execute();
            if(response != null && response.isSuccessful()) {
                if(callback != null){
                    if(!doget){
                        // body().string() reads the whole body into memory; an IOException while
                        // reading lands in the catch and reaches onFail.
                        callback.onSuccess(response.body().string());
                    }else {
                        callback.onSuccess(response);
                    }
                }
            }else {
                if(callback != null && response != null){
                    callback.onFail(new IOException(response.toString()));
                }
            }
        }catch(IOException exception){
            if(callback != null){
                callback.onFail(exception);
            }
        }finally {
            if(response != null){
                response.close();
            }
        }
    }

    /**
     * Blocking form POST whose callback receives the body as a String. The url is not checked
     * here, so a null or malformed url makes Request.Builder.url throw before any callback runs.
     */
    public void postSyn(String url, FormBody body,final ResultCallback callback){
        Request postRequest;
        if(body == null){
            postRequest = new Request.Builder()
                    .url(url)
                    .build();
        }else {
            postRequest = new Request.Builder()
                    .removeHeader(USER_AGENT)
                    .addHeader(USER_AGENT,getUserAgent())
                    .url(url)
                    .post(body)
                    .build();
        }
        doSynTask(postRequest,callback,false);
    }

    /**
     * Asynchronous JSON POST with the custom User-Agent; the body is also stored in the body
     * field, which each call replaces.
     */
    public void postJson(String url,String json,ResultCallback callback){
        body = RequestBody.create(JSON, json);

        Request request = new Request.Builder()
                .removeHeader(USER_AGENT)
                .addHeader(USER_AGENT,getUserAgent())
                .url(url)
                .post(body)
                .build();
        doResult(callback,request);
    }

    /**
     * Joins fixed prefixes with BuildConfig values. For example, VERSION_NAME 1.2, BUILD_TIME T
     * and GIT_COMMITID C give
     * AppPackage/AndroidSdkVersion/1.2;AndroidBuildTime/T;AndroidGitCommitId/C; followed by
     * getsdkUA().
     */
    public static String getUserAgent() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(APP_PACKNAME).append(SDK_VERSION).append(BuildConfig.VERSION_NAME).append(SEPARATE)
                .append(SDK_BUILDTIME).append(BuildConfig.BUILD_TIME).append(SEPARATE)
                .append(SDK_GIT_COMMITID).append(BuildConfig.GIT_COMMITID).append(SEPARATE)
                .append(OkhttpUtils.getsdkUA());
        return stringBuilder.toString();
    }

    private static String getsdkUA() {
        StringBuilder stringBuilder = new StringBuilder();
        return stringBuilder.toString();
    }

    /**
     * Enqueues the request on the dispatcher. Callbacks run on an executor thread, not Android's
     * main thread, so UI work in ResultCallback must be posted back.
     */
    private void doResult(final ResultCallback callback,Request request){
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                failcallback(callback, exception);
                call.cancel();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    String message = response.message();
                    // Only 2xx codes succeed; any other code becomes a RuntimeException whose
                    // message is the code, e.g. a 404 gives "404".
                    if(response.isSuccessful()){
                        successCallback(callback,message,response.body().string());
                    }else {
                        failcallback(callback,new RuntimeException(response.code()+""));
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    failcallback(callback, e);
                }finally{
                    // Closing here releases the connection whether or not the body was read.
                    response.close();
                }
            }
        });
    }

    /**
     * A null callback is accepted on every path; the result is then dropped.
     */
    private void failcallback(final ResultCallback callback, final Exception exception){
        if(callback != null){
            callback.onFail(exception);
        }
    }
    private void successCallback(final ResultCallback callback,final String msg,final String s){
        if(callback != null){
            callback.onSuccess(s);
        }
    }
    private void successCallback(final ResultCallback callback,final Response response){
        if(callback != null){
            callback.onSuccess(response);
        }
    }


    /**
     * Callers in this class do not check the type parameter. onSuccess receives a String from get,
     * post, postSyn and postJson, and a Response from getSyn with a callback.
     */
    public interface ResultCallback<T>{

        void onSuccess(T data);

        void onFail(Exception e);
    }

    /**
     * Supplies the trust and hostname checks from platform defaults; as an inner class it holds a
     * reference to the OkhttpUtils being constructed.
     */
    class SSLSocketClient {

        //获取这个SSLSocketFactory
        public  SSLSocketFactory getSSLSocketFactory() {
            try {
                // Each call builds a new context from the default trust manager with no client key
                // managers.
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, getTrustManager(),new SecureRandom());
                return sslContext.getSocketFactory();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        }

        //获取TrustManager
        private  TrustManager[] getTrustManager() {
            TrustManagerFactory trustManagerFactory = null;
            try {
                // Initialising with a null KeyStore loads the platform's default trusted
                // certificates.
                trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                // OkHttp needs a single X509TrustManager to pair with the factory. Any other setup
                // raises IllegalStateException, which the final catch turns into a null return.
                if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                    throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
                }
                X509TrustManager trustManager = (X509TrustManager) trustManagers[0];

                return new TrustManager[] { trustManager };
            } catch (NoSuchAlgorithmException e) {
               e.printStackTrace();
            } catch (KeyStoreException e) {
               e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public HostnameVerifier getHostnameVerifier() {
            return new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    // Delegates to the platform's default verifier, which matches the hostname
                    // against the server certificate.
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            };
        }
    }
}
