/*
 * Extracts a nested value from JSON given as text, a fastjson JSONObject or a Map, by following a
 * path of field names.
 */
package com.sydalor.sps.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class JSONUtils {

    public static JSONObject getObject(Object o, String... name) {
        return get(o, JSONObject.class, name);
    }

    public static JSONArray getArray(Object o, String... name) {
        return get(o, JSONArray.class, name);
    }

    public static String getString(Object o, String... name) {
        return get(o, String.class, name);
    }

    /**
     * Every name but the last steps into a child object, and the last is read as the requested
     * type; for {"a":{"b":"x"}}, the path a, b with String gives "x". A missing step, an input of
     * another type or an empty path gives null, as does a type other than JSONObject, JSONArray or
     * String.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object o, Class<?> type, String... name) {
        final int n = name.length;
        if (o != null) {
            JSONObject node = null;
            if (o instanceof String) {
                node = JSON.parseObject((String) o);
            } else if (o instanceof JSONObject) {
                node = (JSONObject) o;
            } else if (o instanceof Map) {
                node = new JSONObject((Map) o);
            }
            for (int i = 0; i < n; i++) {
                if (node == null) {
                    return null;
                }
                if (i == n - 1) {
                    if (type == JSONObject.class) {
                        return (T) node.getJSONObject(name[i]);
                    } else if (type == JSONArray.class) {
                        return (T) node.getJSONArray(name[i]);
                    } else if (type == String.class) {
                        return (T) node.getString(name[i]);
                    }
                } else {
                    node = node.getJSONObject(name[i]);
                }
            }
        }
        return null;
    }
}
