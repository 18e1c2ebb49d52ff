/*
 * Gives each thread its own lazily created name-to-value map, reached through getContext, with the
 * constants as the standard keys.
 */
package com.sydalor.sps.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 线程上下文，每个线程维护一个实例。
 */
public class Context {

    public static final String IP = "ip";
    public static final String ACCOUNT = "account";
    public static final String TOKEN = "token";
    public static final String TICKET = "t";

    private static final ThreadLocal<Context> t = new ThreadLocal<>();
    private final Map<String, Object> lookup = new HashMap<>();

    private Context() {
    }

    public Object get(String name) {
        return this.lookup.get(name);
    }

    /**
     * Returns this so several values can be set in one chained call. A repeated name replaces the
     * earlier value.
     */
    public Context set(String name, Object value) {
        this.lookup.put(name, value);
        return this;
    }

    /**
     * @return Context 当前线程实例，若没有则创建。
     */
    public static Context getContext() {
        Context c = t.get();
        if (c == null) {
            c = new Context();
            t.set(c);
        }
        return c;
    }
}
