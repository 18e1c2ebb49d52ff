/*
 * Rate-limits access per string key: tryLock records each access time in a fixed-size,
 * newest-first history, and isLocked reads that history to set a per-key lock flag that stays set
 * until the lock period passes. Callers must call tryLock for each access, because isLocked only
 * reads the history and never records it. Setting INVOKE_API to true on the current thread
 * bypasses both methods, and clear drops a key's whole history.
 */
package com.sydalor.sps.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 访问锁，主要用于限制短时间内频繁访问。
 * <p>
 * 默认 5 分钟内连续访问 5 次后，该键被锁定 30 分钟。
 */
public class AccessLock {

    public static final ThreadLocal<Boolean> INVOKE_API = new ThreadLocal<>();
    
    private final int maxRetries;
    private final int lockTime;
    private final Map<String, Record> mCache;

    public AccessLock() {
        this(5, 30);
    }

    /**
     * @param retries 最大允许访问次数。
     * @param lockTime 锁定分钟数。
     */
    public AccessLock(int retries, int lockTime) {
        this.maxRetries = retries;
        this.lockTime = lockTime;
        mCache = Collections.synchronizedMap(new HashMap<>());
    }

    /**
     * 判断 key 是否被锁定。
     */
    public synchronized boolean isLocked(String key) {
        Record item = mCache.get(key);
        if (item == null || isInvokeAPI()) {
            return false;
        }
        long now = System.currentTimeMillis();
        // Slot maxRetries-1 holds the oldest of the last maxRetries accesses. It stays 0 until
        // that many accesses are recorded, and 0 plus five minutes is long past, so the key stays
        // unlocked until then. With the default of 5, five tryLock calls within five minutes lock
        // the key.
        long time = item.times[maxRetries - 1];
        if (item.locked) {
            if (time + lockTime * 60_000 < now) { // lockTime 之后解锁
                item.locked = false;
                item.times = new long[maxRetries];
                Arrays.fill(item.times, 0);
                return false;
            }
        } else if (time + 5 * 60_000 > now) { // 最早一次记录的访问在 5 分钟以内即锁定
            item.locked = true;
        }
        return item.locked;
    }

    /**
     * 记录 key 的一次访问。
     */
    public synchronized void tryLock(String key) {
        if (isInvokeAPI()) {
            return;
        }
        Record item = mCache.get(key);
        if (item == null) {
            item = new Record();
            item.times = new long[maxRetries];
            Arrays.fill(item.times, 0);
            mCache.put(key, item);
        }
        // The first access after creation or unlock fills slot 0 without shifting. Later accesses
        // shift the history right and drop the oldest entry.
        if (item.times[0] > 0) {
            System.arraycopy(item.times, 0, item.times, 1, maxRetries - 1);
        }
        item.times[0] = System.currentTimeMillis();
    }

    /**
     * 释放 key 锁。
     */
    public void clear(String key) {
        mCache.remove(key);
    }

    public int getMaxRetries() {
        return this.maxRetries;
    }

    public int getLockTime() {
        return this.lockTime;
    }

    private class Record {
        long times[];
        boolean locked;
    }

    private boolean isInvokeAPI() {
        Boolean b = INVOKE_API.get();
        return b != null && b.booleanValue();
    }
}
