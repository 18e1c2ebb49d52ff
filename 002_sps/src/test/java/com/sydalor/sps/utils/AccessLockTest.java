package com.sydalor.sps.utils;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

class AccessLockTest {

    @Test
    void locksAfterMaxRetriesWithinFiveMinutes() {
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
            AccessLock.INVOKE_API.remove();
        }
        assertThat(lock.isLocked("a")).isFalse();
    }

    @Test
    void concurrentFailuresOnOneKeyAreAllCounted() throws Exception {
        for (int round = 0; round < 20; round++) {
            AccessLock lock = new AccessLock(4000, 30);
            CountDownLatch start = new CountDownLatch(1);
            List<Thread> threads = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                threads.add(new Thread(() -> {
                    try {
                        start.await();
                    } catch (InterruptedException e) {
                        return;
                    }
                    for (int j = 0; j < 1000; j++) {
                        lock.tryLock("a");
                    }
                }));
            }
            threads.forEach(Thread::start);
            start.countDown();
            for (Thread thread : threads) {
                thread.join();
            }
            assertThat(lock.isLocked("a")).isTrue();
        }
    }
}
