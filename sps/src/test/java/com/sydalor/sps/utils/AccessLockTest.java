/*
 * Checks AccessLock's per-key counting: a key locks once tryLock reaches the maximum, unlocks
 * after the lock time, and calls flagged through the INVOKE_API thread-local are not counted.
 */
package com.sydalor.sps.utils;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class AccessLockTest {

    @Test
    void locksAfterMaxRetriesWithinFiveMinutes() {
        // Three attempts lock key a, key b keeps its own count, and clear resets a.
        AccessLock lock = new AccessLock(3, 30);
        lock.tryLock("a");
        lock.tryLock("a");
        assertThat(lock.isLocked("a")).isFalse();
        lock.tryLock("a");
        assertThat(lock.isLocked("a")).isTrue();
        assertThat(lock.isLocked("b")).isFalse();
        lock.clear("a");
        assertThat(lock.isLocked("a")).isFalse();
    }

    @Test
    void unlocksAndStartsCountingAgainAfterLockTime() throws Exception {
        // With a lock time of 0 the lock lapses within the 5 ms sleep, and counting restarts, so
        // one more attempt stays under the maximum of 2.
        AccessLock lock = new AccessLock(2, 0);
        lock.tryLock("a");
        lock.tryLock("a");
        assertThat(lock.isLocked("a")).isTrue();
        Thread.sleep(5);
        assertThat(lock.isLocked("a")).isFalse();
        lock.tryLock("a");
        assertThat(lock.isLocked("a")).isFalse();
    }

    @Test
    void apiInvocationsAreNeitherCountedNorLocked() {
        AccessLock lock = new AccessLock(1, 30);
        AccessLock.INVOKE_API.set(Boolean.TRUE);
        try {
            lock.tryLock("a");
            assertThat(lock.isLocked("a")).isFalse();
        } finally {
            // With a maximum of 1, one counted attempt would lock, so the final check shows the
            // flagged call left no count behind.
            AccessLock.INVOKE_API.remove();
        }
        assertThat(lock.isLocked("a")).isFalse();
    }
}
