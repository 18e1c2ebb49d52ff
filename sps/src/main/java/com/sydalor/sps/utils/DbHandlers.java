/*
 * Supplies three Commons DbUtils column handlers that turn text columns into bean property types.
 * They produce a Date from a timestamp string or epoch milliseconds, a Map from
 * semicolon-separated key:value pairs, and an int array from comma-separated numbers. Each
 * handler's match decides which property types it serves, and apply reads the column by index and
 * does the parsing.
 */
package com.sydalor.sps.utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.dbutils.ColumnHandler;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * DBUtils 的字段处理器。
 */
public class DbHandlers {

    public static class DateColumnHandler implements ColumnHandler<Date> {
        private final String[] formats = new String[] { "yyyy-MM-dd HH:mm:ss" };

        /**
         * Matches only properties declared exactly as java.util.Date, not its subclasses.
         */
        @Override
        public boolean match(Class<?> propType) {
            return Date.class == propType;
        }

        @Override
        public Date apply(ResultSet rs, int columnIndex) throws SQLException {
            String str = rs.getString(columnIndex);
            // Only text exactly 19 characters long is parsed as "yyyy-MM-dd HH:mm:ss". Anything
            // else is read as epoch milliseconds. SQL NULL gives null.
            if (str != null && str.length() == formats[0].length()) {
                try {
                    return DateUtils.parseDate(str, formats);
                } catch (ParseException e) {
                    throw new SQLException(e);
                }
            }
            long time = rs.getLong(columnIndex);
            return (str == null) ? null : new Date(time);
        }
    }

    /**
     * rsset 内容：k1:v1;k2:v2
     */
    public static class MapColumnHandler implements ColumnHandler<Map<String, String>> {
        @Override
        public boolean match(Class<?> propType) {
            return Map.class.isAssignableFrom(propType);
        }

        @Override
        public Map<String, String> apply(ResultSet rs, int columnIndex) throws SQLException {
            String data = rs.getString(columnIndex);
            if (StringUtils.isNotBlank(data)) {
                Map<String, String> map = new LinkedHashMap<>();
                // For "a:1;b;c:x:y" the result is {a=1, b=, c=x:y}. The split limit of 2 keeps
                // later colons in the value, and a key without a colon maps to an empty string. A
                // repeated key keeps its last value at its first position. Blank column text gives
                // null rather than an empty map.
                String[] items = StringUtils.split(data, ';');
                for (String item : items) {
                    String[] tokens = StringUtils.split(item, ":", 2);
                    if (tokens == null || tokens.length == 0) {
                        continue;
                    }
                    if (tokens.length == 1) {
                        map.put(tokens[0], "");
                    } else if (tokens.length == 2) {
                        map.put(tokens[0], tokens[1]);
                    }
                }
                return map;
            }
            return null;
        }
    }

    /**
     * rsset 内容：1,2,3,4,5
     */
    public static class IntArrayColumnHandler implements ColumnHandler<int[]> {
        @Override
        public boolean match(Class<?> propType) {
            return int[].class.isAssignableFrom(propType);
        }

        @Override
        public int[] apply(ResultSet rs, int columnIndex) throws SQLException {
            String data = rs.getString(columnIndex);
            if (StringUtils.isNotBlank(data)) {
                // StringUtils.split drops empty tokens, so "1,,2" gives [1, 2]. A token that does
                // not parse, such as "x" or " 3", leaves 0 in its slot, so "1,x,3" gives [1, 0,
                // 3]. Blank text gives an empty array, not null.
                String[] tokens = StringUtils.split(data, ',');
                int[] array = new int[tokens.length];
                for (int i = 0; i < tokens.length; i++) {
                    try {
                        array[i] = Integer.parseInt(tokens[i]);
                    } catch (NumberFormatException e) {
                    }
                }
                return array;
            }
            return new int[0];
        }
    }

}
