/*
 * Tests NmcApi's static conversions from card JSON. They cover an UpsEvent built from
 * runtimeToShutdown, and ShutdownSettings that take delay and duration from the card but the rest
 * from local configuration.
 */
package com.sydalor.sps.remote.connector;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.sydalor.sps.TestHome;
import com.sydalor.sps.data.DataDelegator;
import com.sydalor.sps.model.ShutdownSettings;
import com.sydalor.sps.remote.UpsEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NmcApiTest {

    @BeforeAll
    static void init() {
        TestHome.get();
    }

    @Test
    void runtimeToShutdownGivesAShutdownANegativeOneCancelsAndNoneIsImmediate() {
        // A non-negative value becomes a shutdown event due in that many units.
        UpsEvent event = NmcApi.onUpsEventReceived(JSON.parseObject("{\"runtimeToShutdown\":120}"));
        assertThat(event.getType()).isEqualTo("event");
        assertThat(event.getState()).isEqualTo("shutdown");
        assertThat(event.getRemainTime()).isEqualTo(120);

        // A value of -1 becomes a cancel, with the remaining time set to Integer.MAX_VALUE rather
        // than -1.
        event = NmcApi.onUpsEventReceived(JSON.parseObject("{\"runtimeToShutdown\":-1}"));
        assertThat(event.getState()).isEqualTo("cancel");
        assertThat(event.getRemainTime()).isEqualTo(Integer.MAX_VALUE);

        // A missing field reads as 0, which is an immediate shutdown.
        event = NmcApi.onUpsEventReceived(JSON.parseObject("{}"));
        assertThat(event.getState()).isEqualTo("shutdown");
        assertThat(event.getRemainTime()).isZero();
    }

    @Test
    void settingsFromTheCardTakeDelayAndDurationAndKeepTheRest() {
        // Local settings are read from shutdown_-prefixed configuration keys.
        DataDelegator.getDelegator().setConfig("shutdown_action", "2");
        DataDelegator.getDelegator().setConfig("shutdown_scriptPath", "down.sh");
        try {
            ShutdownSettings settings = NmcApi.onShutdownSettingsReceived(
                    JSON.parseObject("{\"shutdownDelay\":30,\"shutdownDuration\":90,\"shutdownAction\":0}"));
            assertThat(settings.getShutdownDelay()).isEqualTo(30);
            assertThat(settings.getShutdownDuration()).isEqualTo(90);
            // The card's shutdownAction of 0 is ignored, and the action stays at the configured 2.
            assertThat(settings.getAction()).isEqualTo(2);
            assertThat(settings.getScriptPath()).isEqualTo("down.sh");
            // An absent shutdownDuration yields 0.
            assertThat(NmcApi.onShutdownSettingsReceived(JSON.parseObject("{\"shutdownDelay\":5}")).getShutdownDuration()).isZero();
        } finally {
            // Resets the two keys to action 1 and no script path, so other tests that share the
            // configuration are not affected.
            DataDelegator.getDelegator().setConfig("shutdown_action", "1");
            DataDelegator.getDelegator().setConfig("shutdown_scriptPath", null);
        }
    }
}
