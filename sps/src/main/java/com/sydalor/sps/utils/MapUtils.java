/*
 * Map reads that accept a null map: emptiness checks, a copy whose keys ignore case, and int or
 * string lookups that fall back to a default when the map, the key or a usable value is missing.
 */
package com.sydalor.sps.utils;

import java.util.Map;
import java.util.TreeMap;

public class MapUtils {

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }

    /**
     * 键忽略大小写的映射，复制 map 的内容（map 可为空）。valueClass 只确定值的类型。
     */
    public static <V> Map<String, V> createCaseInsensitiveMap(Map<String, V> map, Class<V> valueClass) {
        // CASE_INSENSITIVE_ORDER makes "Name" and "name" the same key; if the source holds both,
        // putAll keeps whichever comes later in its iteration.
        Map<String, V> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (map != null) {
            result.putAll(map);
        }
        return result;
    }

    public static int getIntValue(Map<String, ?> map, String key) {
        return getIntValue(map, key, 0);
    }

    /**
     * 数字直接取整，文本则解析，缺少或无法解析时返回 defaultValue。
     */
    public static int getIntValue(Map<String, ?> map, String key, int defaultValue) {
        Object value = map == null ? null : map.get(key);
        // Numbers are truncated by intValue, so 2.9 gives 2.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        // Text is trimmed before parsing, so " 42 " gives 42, while "4x" or a missing key gives
        // defaultValue.
        return SpsUtils.convertInt(value == null ? null : value.toString(), defaultValue);
    }

    public static String getString(Map<String, ?> map, String key) {
        return getString(map, key, null);
    }

    public static String getString(Map<String, ?> map, String key, String defaultValue) {
        Object value = map == null ? null : map.get(key);
        // Any non-null value is returned through toString, so a stored Integer 5 becomes "5".
        return value == null ? defaultValue : value.toString();
    }
}
