/*
 * Copies a map's entries into a new JSONObject one at a time. An entry that put rejects is logged
 * and left out, while the other entries are still copied.
 */
package com.rz.gms.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class JsonObjectUtils {

    /**
     * 原样放入每个值（byte[] 保持为 byte[]，socket.io 以二进制发送）
     */
    public static JSONObject putParams(Map<String, ?> params) {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            try {
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                LogUtils.e("JsonObjectUtils", entry.getKey(), e);
            }
        }
        return jsonObject;
    }
}
