/*
 * Keeps the in-memory sessions, mapping each random token to its UserTokenData, and expires them
 * with a background task. Callers pass the token through the request Context rather than as an
 * argument, so getBindData and expireToken act on whichever token the current thread holds. Loops
 * over the map hold its lock, as iteration over a synchronized map requires. A static reference to
 * the last constructed instance lets invalidateAll clear everything from static code.
 */
package com.sydalor.sps.web.mvc;

import com.sydalor.sps.message.MessageHelper;
import com.sydalor.sps.message.MessageType;
import com.sydalor.sps.utils.Context;
import com.sydalor.sps.utils.SpsUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SpsTokenManager {

    private final Map<String, UserTokenData> CACHE;
    private static SpsTokenManager instance;

    @Value("${token.expire.time:20}")
    private String tokenExpireTime;

    public SpsTokenManager() {
        CACHE = Collections.synchronizedMap(new HashMap<>());
        instance = this;

        // Starts 60 seconds after construction and runs every 30 seconds. Example with the default
        // of 20 minutes: lifecycle is 1,200,000 ms, so an entry last used 21 minutes ago is
        // removed and a timeout message reporting 20 minutes is stored.
        Executors.newScheduledThreadPool(1, SpsUtils.getThreadFactory()).scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                long lifecycle = getLifeCycle();
                synchronized (CACHE) {
                    for ( var it = CACHE.values().iterator(); it.hasNext();){
                        UserTokenData data = it.next();
                        // A time of 0 marks an entry that a lookup created but that was never
                        // logged in or validated, and the next run drops it.
                        if (data.time == 0 || data.time + lifecycle < time) {
                            if (data.time > 0) {
                                // only report sessions that were actually in use
                                int minutes = getLifeCycle() / 60000;
                                MessageHelper.store(MessageType.LOGOUT, "message.sessiontimeout.title", "message.sessiontimeout.detail", new String[]{"time", String.valueOf(minutes)});
                            }
                            it.remove();
                        }
                    }
                }
            }
        }, 60, 30, TimeUnit.SECONDS);

    }

    /**
     * generate a random string token
     */
    public String createToken(String ip) {
        return UUID.randomUUID().toString();
    }

    public void expireToken() {
        String token = (String) Context.getContext().get("token");
        if (token != null) {
            CACHE.remove(token);
        }
    }

    /**
     * Creates and stores an empty entry when the token is unknown, which is how login binds a new
     * token. A non-null result therefore does not mean a logged-in session.
     */
    public UserTokenData getBindData() {
        String token = (String) Context.getContext().get("token");
        if (token == null) {
            return null;
        }
        UserTokenData result = CACHE.get(token);
        if (result == null) {
            result = new UserTokenData();
            CACHE.put(token, result);
        }
        return result;
    }

    /**
     * Returns the first entry found for the account, or null; if several match, which one comes
     * first is not defined.
     */
    public UserTokenData getDataByAccount(String account) {
        synchronized (CACHE) {
            for (var it = CACHE.values().iterator(); it.hasNext();){
                UserTokenData data = it.next();
                if (Objects.equals(account, data.account)) {
                    return data;
                }
            }
        }
        return null;
    }

    /**
     * Removes every entry for the account through the iterator, so the loop is not disturbed.
     */
    public void kickout(String account) {
        synchronized (CACHE) {
            for (var it = CACHE.values().iterator(); it.hasNext();){
                UserTokenData data = it.next();
                if (Objects.equals(account, data.account)) {
                    it.remove();
                }
            }
        }
    }

    public static void invalidateAll() {
        if (instance != null) {
            instance.CACHE.clear();
        }
    }

    /**
     * A non-numeric setting falls back to 20 minutes, and the result is in milliseconds.
     */
    private int getLifeCycle() {
        int minutes = SpsUtils.convertInt(tokenExpireTime, 20);
        return minutes * 60 * 1000;
    }

}
