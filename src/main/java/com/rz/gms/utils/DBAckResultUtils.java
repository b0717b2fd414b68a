/*
 * Turns acknowledgement arguments into a result code and passes the outcome to callbacks.
 * getResult derives the code, checkResponseError reports any nonzero code through onFailure, and
 * execVoidResult also calls onSuccess when the code is zero.
 */
package com.rz.gms.utils;

import com.rz.gms.ErrorInfo;
import com.rz.gms.ResultCallback;
import com.rz.gms.callback.ResultCallbackFail;
import com.rz.gms.error.ErrorInfoMap;

import org.json.JSONObject;

/**
 * 解析 socket 请求的应答：args[0] 为错误，args[1] 为带 result 的 JSONObject（0 为成功）
 */
public class DBAckResultUtils {

    public static final int REQUEST_SUCCESS_RESPONSE_SUCCESS = 0;
    public static final int REQUEST_FAILED = -1;

    /**
     * @return true 表示请求失败，并已回调 onFailure
     */
    public static boolean checkResponseError(Object[] args, String type, ResultCallbackFail callback) {
        int result = getResult(args);
        if (result == REQUEST_SUCCESS_RESPONSE_SUCCESS) {
            return false;
        }
        if (callback != null) {
            // For -1 the error text is the raw first argument. Any other code is looked up by type
            // in ErrorInfoMap.
            callback.onFailure(result == REQUEST_FAILED
                    ? new ErrorInfo(REQUEST_FAILED, String.valueOf(args.length > 0 ? args[0] : null))
                    : ErrorInfoMap.getErrorMsg(type, result));
        }
        return true;
    }

    public static int execVoidResult(Object[] args, ResultCallback<Void> callback) {
        return execVoidResult(args, callback, "");
    }

    public static int execVoidResult(Object[] args, ResultCallback<Void> callback, String type) {
        if (checkResponseError(args, type, callback)) {
            return getResult(args);
        }
        callback.onSuccess(null);
        return REQUEST_SUCCESS_RESPONSE_SUCCESS;
    }

    private static int getResult(Object[] args) {
        // A missing or empty array, or a non-null first element, counts as failure (-1). For
        // example, args = [null, {"result":3}] passes this check and yields 3 below.
        if (args == null || args.length == 0 || args[0] != null) {
            return REQUEST_FAILED;
        }
        // A second element that is not a JSONObject, or one with no result key, is treated as
        // success (0).
        if (args.length > 1 && args[1] instanceof JSONObject) {
            return ((JSONObject) args[1]).optInt("result", REQUEST_SUCCESS_RESPONSE_SUCCESS);
        }
        return REQUEST_SUCCESS_RESPONSE_SUCCESS;
    }
}
