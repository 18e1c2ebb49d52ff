/*
 * Drives ShutdownResponder.handle with shutdown and cancel events and checks the effects. These
 * are calls on the mocked MqttService, warnings published on the event bus, commands the stubs
 * append to a record file, script output, the protect-hit counter and stored shutdown messages.
 * The responder is static and runs its countdown in the background. So start waits until it is no
 * longer busy, and assertions on side effects wait with SpsHome.await. Each test reads only what
 * was appended to the record after the length remembered in start.
 */
package com.sydalor.sps.remote;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.alibaba.fastjson.JSONObject;
import com.sydalor.sps.SpsHome;
import com.sydalor.sps.TestHome;
import com.sydalor.sps.data.DataDelegator;
import com.sydalor.sps.model.Device;
import com.sydalor.sps.model.ShutdownSettings;
import com.sydalor.sps.utils.EventBus;
import com.sydalor.sps.utils.SpsUtils;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.InOrder;

/**
 * The OS stand-ins of stubs/bin record to SPS_STUB_RECORD (set by the build for unit tests).
 */
class ShutdownResponderTest {

    /**
     * Shared by all tests and only appended to, so each test compares against a length mark
     * instead of clearing it.
     */
    static final File record = new File(System.getenv("SPS_STUB_RECORD"));
    final MqttService service = mock(MqttService.class);
    /**
     * Copy-on-write because the listener adds warnings from the responder's side while the test
     * reads them.
     */
    final List<JSONObject> warnings = new CopyOnWriteArrayList<>();
    /**
     * Takes the new value of each "warning" event, which the tests read as a JSONObject with
     * message_key and message.
     */
    final PropertyChangeListener listener = evt -> warnings.add((JSONObject) evt.getNewValue());
    Device device;
    long mark;

    @BeforeAll
    static void init() {
        TestHome.get();
    }

    @BeforeEach
    void start() throws Exception {
        // Waits for any countdown left over from a previous test to end, so that handle starts a
        // fresh one.
        SpsHome.await(() -> !ShutdownResponder.isBusy(), 10);
        device = new Device();
        device.setUuid("card-1");
        device.setAddress("10.0.0.2:8883");
        device.setSegment(1);
        // Remembers the record's current size; recorded() returns only what was written after it.
        mark = record.length();
        EventBus.getInstance().register("warning", listener);
    }

    @AfterEach
    void stop() {
        // Unregisters so that later tests' warnings don't land in this instance's list.
        EventBus.getInstance().unregister("warning", listener);
    }

    String recorded() throws Exception {
        String text = record.exists() ? FileUtils.readFileToString(record, StandardCharsets.UTF_8) : "";
        // Clamping to the text length keeps substring in range if the file is missing or shorter:
        // a mark of 120 on empty text gives substring(0), which is empty.
        return text.substring((int) Math.min(mark, text.length()));
    }

    /**
     * A negative remainTime makes a cancel event, otherwise a shutdown due in remainTime. For
     * example, shutdown(-1) cancels and shutdown(2) is due in 2.
     */
    static UpsEvent shutdown(int remainTime) {
        UpsEvent event = new UpsEvent();
        event.setType("event");
        event.setState(remainTime < 0 ? "cancel" : "shutdown");
        event.setRemainTime(remainTime);
        return event;
    }

    /**
     * The tests use action 0 to only store the event, 1 to power off and 2 to suspend; duration is
     * always 30.
     */
    static ShutdownSettings settings(int action, int delay) {
        ShutdownSettings settings = new ShutdownSettings();
        settings.setAction(action);
        settings.setShutdownDelay(delay);
        settings.setShutdownDuration(30);
        return settings;
    }

    static int shutdownMessages() {
        // Counts stored messages keyed by the shutdown title; tests compare the count before and
        // after handle to see exactly one new entry.
        return DataDelegator.getDelegator().getMessages(Collections.singletonMap("message", "message.shutdown.title"), 0, 100).size();
    }

    @Test
    void theCountdownWarnsThenRunsTheScriptStoresTheEventAndShutsDown() throws Exception {
        // The script lives under script/ in the test home, settings name it by the bare file name,
        // and its output is expected in log/script.log.
        FileUtils.writeStringToFile(new File(TestHome.get(), "script/down.sh"), "#!/bin/sh\necho script ran\n", StandardCharsets.UTF_8);
        ShutdownSettings settings = settings(1, 2);
        settings.setRunScript(true);
        settings.setScriptPath("down.sh");
        int hits = SpsUtils.getProtectHit();
        int stored = shutdownMessages();

        ShutdownResponder.handle(device, shutdown(2), service, settings);
        // Waits until the shutdown stub has recorded the power-off command.
        SpsHome.await(() -> recorded().contains("shutdown -P now"), 15);

        // The service must be told TRUE and later FALSE, in that order.
        InOrder order = inOrder(service);
        order.verify(service).onShutdown(Boolean.TRUE);
        order.verify(service).onShutdown(Boolean.FALSE);
        assertThat(warnings).first().satisfies(w -> {
            assertThat(w.getString("message_key")).isEqualTo("event.shutdown.countDownShortMessage");
            assertThat(w.getString("message")).isEqualTo("The server will shutdown in 2 seconds as requested by UPS 10.0.0.2");
        });
        // More than one warning means the warning repeats while the countdown runs.
        assertThat(warnings.size()).isGreaterThan(1);
        // Action 1 broadcasts with wall and powers off; nothing goes through systemctl.
        assertThat(recorded()).contains("wall The server will shutdown in 2 seconds").doesNotContain("systemctl");
        assertThat(FileUtils.readFileToString(new File(TestHome.get(), "log/script.log"), StandardCharsets.UTF_8)).contains("script ran");
        // A carried-out shutdown raises the protect-hit counter by one and stores one shutdown
        // message.
        assertThat(SpsUtils.getProtectHit()).isEqualTo(hits + 1);
        assertThat(shutdownMessages()).isEqualTo(stored + 1);
    }

    @Test
    void aCancelStopsTheCountdownAndNothingIsCalled() throws Exception {
        ShutdownResponder.handle(device, shutdown(3), service, settings(1, 3));
        SpsHome.await(ShutdownResponder::isBusy, 5);
        // The cancel stops the countdown at once, so isBusy is false without waiting, and the
        // service gets onShutdown(null).
        ShutdownResponder.handle(device, shutdown(-1), service, settings(1, 3));
        assertThat(ShutdownResponder.isBusy()).isFalse();
        verify(service).onShutdown(null);
        // Sleeps past the 3-second delay to show that nothing fires late.
        Thread.sleep(4000);
        verify(service, never()).onShutdown(Boolean.TRUE);
        assertThat(recorded()).doesNotContain("shutdown -P", "systemctl");
    }

    @Test
    void aDeadlineMoreThan5SecondsOffMovesTheCountdownAndAction2Suspends() throws Exception {
        // A 60-second countdown is running when a shutdown due in 1 arrives. The deadline moves to
        // the new time, and action 2 suspends instead of powering off.
        ShutdownResponder.handle(device, shutdown(60), service, settings(2, 60));
        SpsHome.await(ShutdownResponder::isBusy, 5);
        ShutdownResponder.handle(device, shutdown(1), service, settings(2, 1));
        SpsHome.await(() -> recorded().contains("systemctl suspend"), 8);
        assertThat(recorded()).doesNotContain("shutdown -P");
    }

    @Test
    void actionZeroSkipsTheCountdownAndTheOsAndOnlyStoresTheEvent() throws Exception {
        int hits = SpsUtils.getProtectHit();
        int stored = shutdownMessages();
        // Action 0 still stores the event, which the wait below confirms.
        ShutdownResponder.handle(device, shutdown(30), service, settings(0, 30));
        SpsHome.await(() -> shutdownMessages() == stored + 1, 5);
        // Gives any late countdown a second to show itself before asserting that none ran.
        Thread.sleep(1000);
        verify(service, never()).onShutdown(any());
        assertThat(warnings).isEmpty();
        assertThat(recorded()).doesNotContain("shutdown -P", "systemctl", "wall");
        // Action 0 leaves the protect-hit counter unchanged.
        assertThat(SpsUtils.getProtectHit()).isEqualTo(hits);
    }
}
