/*
 * Wraps one shared Gson instance that serializes objects and parses JSON into a given class,
 * returning null for malformed input.
 */
package com.rz.gms.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class JsonUtils {

    private static final Gson gson = new Gson();

    public static String GsonString(Object object) {
        return gson.toJson(object);
    }

    /**
     * 解析失败时返回 null
     */
    public static <T> T GsonToBean(String json, Class<T> cls) {
        try {
            // A null or empty json string also yields null here.
            return gson.fromJson(json, cls);
        } catch (JsonParseException e) {
            LogUtils.e("JsonUtils", "GsonToBean fail", e);
            return null;
        }
    }
}
