/*
 * Rate-limits API paths with a sliding one-minute window of call timestamps kept per request URI
 * and shared by all callers. It also lazily builds the single AccessLock used for login retries.
 * Both limits come from configuration strings, with numeric fallbacks.
 */
package com.sydalor.sps.web.mvc;

import com.sydalor.sps.utils.AccessLock;
import com.sydalor.sps.utils.SpsUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ApiAccessCounter {

    /**
     * Maps each URI to an array of maxHit timestamps, oldest first, with unused slots left as zero
     * at the end.
     */
    private final Map<String, long[]> mRecords;
    @Value("${api.max.access:10}")
    private String apiInvokeMax;
    @Value("${login.max.retries:5}")
    private String sMaxRetries;
    @Value("${login.lock.time:30}")
    private String sLockTime;

    private int maxHit = 0;
    private AccessLock lock;

    public ApiAccessCounter() {
        mRecords = Collections.synchronizedMap(new HashMap<>());
    }

    public synchronized boolean reachMax(String api) {
        if (api == null || !api.startsWith("/api")) {
            return false;
        }

        // Parsed on first use rather than in the constructor, because the Value field is injected
        // after construction. An unparsable value falls back to 10.
        if (maxHit == 0) {
            try {
                maxHit = Integer.parseInt(apiInvokeMax);
            } catch (Exception ignored) {
                maxHit = 10;
            }
        }

        long[] data = mRecords.get(api);
        if (data == null) {
            data = new long[maxHit];
            mRecords.put(api, data);
            Arrays.fill(data, 0);
        }
        long now = System.currentTimeMillis();
        long aMinuteAgo = now - (60 * 1000);

        int i = -1;
        // find the leading records that are older than a minute
        for (int j = 0; j < maxHit; j++) {
            if (data[j] > aMinuteAgo) {
                break;
            }
            i = j;
        }

        // Example with maxHit 3 and slots [now-70s, now-10s, now-5s]: i is 0, the shift gives
        // [now-10s, now-5s, 0], the last slot is empty, and now fills slot 2. If all three fall
        // inside the minute, i stays -1 and the full last slot returns true without recording the
        // call.
        if (i >= 0) {
            int j = i + 1;
            for (int k = 0; k < maxHit; k++) {
                // remove the oldest from the start
                data[k] = (j < maxHit) ? data[j] : 0;
                j++;
            }
        }

        if (data[maxHit - 1] > 0) {
            // still have non-empty records in the end:
            // hit the API max within a minute
            return true;
        }

        for (int j = 0; j < maxHit; j++) {
            if (data[j] == 0) {
                data[j] = now;
                break;
            }
        }
        return false;
    }

    public synchronized AccessLock getAccessLock() {
        if (lock == null) {
            // Built once, on the first call. Non-numeric settings fall back to 5 retries and a
            // lock time of 30.
            lock = new AccessLock(SpsUtils.convertInt(sMaxRetries, 5), SpsUtils.convertInt(sLockTime, 30));
        }
        return lock;
    }
}
