/*
 * Wraps one shared Gson instance, created lazily through a holder-class singleton.
 */
package com.pritatix.sdk.util;

import com.google.gson.Gson;

public class JsonUtil {

    private final Gson mGson = new Gson();

    private static class JsonUtilHolder {
        private static final JsonUtil INSTANCE = new JsonUtil();
    }

    public static JsonUtil getInstance() {
        return JsonUtilHolder.INSTANCE;
    }

    /**
     * 解析失败返回null
     */
    public <T> T fromJson(String json, Class<T> clazz) {
        // Any parse error, such as malformed JSON, gives null instead of an exception, so callers
        // must check for null.
        try {
            return mGson.fromJson(json, clazz);
        } catch (Exception e) {
            return null;
        }
    }

    public String toJson(Object obj) {
        return mGson.toJson(obj);
    }
}
