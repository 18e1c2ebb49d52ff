/*
 * Checks the per-path call limit in ApiAccessCounter and the AccessLock it builds from the login
 * settings. The string-typed setting fields are set by reflection.
 */
package com.sydalor.sps.web.mvc;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class ApiAccessCounterTest {

    @Test
    void eachApiReachesItsMaxWithinAMinute() {
        ApiAccessCounter counter = new ApiAccessCounter();
        // With a max of 3, three calls pass and the fourth reaches the limit. Another API path
        // keeps its own count, and /index.html passes five times.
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
        // An unparsable lock time falls back to 30, while the retry count is taken as given.
        ReflectionTestUtils.setField(counter, "sLockTime", "x");
        assertThat(counter.getAccessLock().getMaxRetries()).isEqualTo(7);
        assertThat(counter.getAccessLock().getLockTime()).isEqualTo(30);
    }
}
