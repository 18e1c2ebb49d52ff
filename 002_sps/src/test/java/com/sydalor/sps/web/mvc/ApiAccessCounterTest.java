package com.sydalor.sps.web.mvc;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class ApiAccessCounterTest {

    @Test
    void eachApiReachesItsMaxWithinAMinute() {
        ApiAccessCounter counter = new ApiAccessCounter();
        ReflectionTestUtils.setField(counter, "apiInvokeMax", "3");
        for (int i = 0; i < 3; i++) {
            assertThat(counter.reachMax("/api/user/login")).isFalse();
        }
        assertThat(counter.reachMax("/api/user/login")).isTrue();
        assertThat(counter.reachMax("/api/user/logout")).isFalse();
        for (int i = 0; i < 5; i++) {
            assertThat(counter.reachMax("/index.html")).isFalse();
        }
    }

    @Test
    void accessLockTakesTheLoginSettings() {
        ApiAccessCounter counter = new ApiAccessCounter();
        ReflectionTestUtils.setField(counter, "sMaxRetries", "7");
        ReflectionTestUtils.setField(counter, "sLockTime", "x");
        assertThat(counter.getAccessLock().getMaxRetries()).isEqualTo(7);
        assertThat(counter.getAccessLock().getLockTime()).isEqualTo(30);
    }

    @Test
    void concurrentCallsOfOneApiAreAllCounted() throws Exception {
        for (int round = 0; round < 20; round++) {
            ApiAccessCounter counter = new ApiAccessCounter();
            ReflectionTestUtils.setField(counter, "apiInvokeMax", "4000");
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
                        counter.reachMax("/api/sps/props");
                    }
                }));
            }
            threads.forEach(Thread::start);
            start.countDown();
            for (Thread thread : threads) {
                thread.join();
            }
            assertThat(counter.reachMax("/api/sps/props")).isTrue();
        }
    }
}
