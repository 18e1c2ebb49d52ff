/*
 * Tests EventDispatcher's gating of shutdown events from devices stored in the shared delegator. A
 * shutdown passes only once every active device has sent one. A device whose data has mode 1 or no
 * data does not hold it back, and the shutdown trace records why (outputoff, unconnected). A
 * cancel arriving after a traced shutdown's time ran out is refused. Events in a batch are each
 * applied to the sending device. MqttService is mocked so getData supplies each device's state and
 * mode.
 */
package com.sydalor.sps.remote;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.sydalor.sps.TestHome;
import com.sydalor.sps.data.DataDelegator;
import com.sydalor.sps.data.Delegator;
import com.sydalor.sps.model.Device;
import com.sydalor.sps.utils.EventBus;

import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EventDispatcherTest {

    /**
     * A single mock shared by all tests. The dispatcher is fetched once with it, and the tests
     * restub getData as needed.
     */
    static final MqttService service = mock(MqttService.class);
    static EventDispatcher dispatcher;
    static Delegator delegator;
    Device a;
    Device b;

    @BeforeAll
    static void init() {
        TestHome.get();
        delegator = DataDelegator.getDelegator();
        dispatcher = EventDispatcher.getInstance(service);
    }

    @BeforeEach
    void devices() {
        // Removes every stored device so only a and b take part in the gating.
        delegator.removeDevices(delegator.getDevices());
        a = device("a");
        b = device("b");
        when(service.getData("a")).thenReturn(data(3));
        when(service.getData("b")).thenReturn(data(3));
        // A static flag, so it is reset before each test.
        EventDispatcher.rejectCancel = false;
        // The cancels clear any shutdown left pending by the previous test, and the trace is
        // cleared after them.
        dispatcher.accept(a, event("cancel", 0));
        dispatcher.accept(b, event("cancel", 0));
        EventDispatcher.clearTrace();
    }

    static Device device(String uuid) {
        Device device = new Device();
        device.setUuid(uuid);
        device.setAddress("10.0.0.2:8883");
        device.setSegments(new int[] {0});
        delegator.saveDevice(device);
        // Returns the stored copy, which carries what saving added.
        return delegator.getDevice(uuid);
    }

    static DeviceData data(int mode) {
        DeviceData data = new DeviceData();
        data.setState(1);
        data.setMode(mode);
        return data;
    }

    static UpsEvent event(String state, int remainTime) {
        UpsEvent event = new UpsEvent();
        event.setType("event");
        event.setState(state);
        event.setRemainTime(remainTime);
        return event;
    }

    @Test
    void aShutdownPassesOnlyOnceEveryActiveDeviceSentOne() {
        // a's shutdown is held until b also sends one. A cancel with unlimited remaining time is
        // accepted, and a's next shutdown passes at once because b's is still pending.
        assertThat(dispatcher.accept(a, event("shutdown", 60))).isFalse();
        assertThat(dispatcher.accept(b, event("shutdown", 60))).isTrue();
        assertThat(dispatcher.accept(a, event("cancel", Integer.MAX_VALUE))).isTrue();
        assertThat(dispatcher.accept(a, event("shutdown", 60))).isTrue();

        dispatcher.accept(a, event("cancel", 0));
        dispatcher.accept(b, event("cancel", 0));
        when(service.getData("b")).thenReturn(data(1));
        // With b's data at mode 1, a's shutdown passes alone, with reason outputoff in the trace.
        assertThat(dispatcher.accept(a, event("shutdown", 60))).isTrue();
        assertThat(EventDispatcher.getShutdownTrace()).extracting(t -> t.getReason()).contains("outputoff");

        dispatcher.accept(a, event("cancel", 0));
        when(service.getData("b")).thenReturn(null);
        // With no data for b, it passes again, with reason unconnected.
        assertThat(dispatcher.accept(a, event("shutdown", 60))).isTrue();
        assertThat(EventDispatcher.getShutdownTrace()).extracting(t -> t.getReason()).contains("unconnected");
    }

    @Test
    void aDelayedCancelIsRefusedOnceTheTracedShutdownExpired() throws Exception {
        delegator.removeDevices(Collections.singletonList(b));
        // With b removed, a alone is every active device, so its one-second shutdown passes.
        assertThat(dispatcher.accept(a, event("shutdown", 1))).isTrue();
        Thread.sleep(1200);
        // After 1.2 seconds the traced shutdown has expired, so a cancel with unlimited time is
        // refused while a cancel with 0 still goes through.
        assertThat(dispatcher.accept(a, event("cancel", Integer.MAX_VALUE))).isFalse();
        assertThat(dispatcher.accept(a, event("cancel", 0))).isTrue();

        assertThat(dispatcher.accept(a, event("shutdown", 60))).isTrue();
        // Within the 60 seconds the same cancel is accepted and empties the trace.
        assertThat(dispatcher.accept(a, event("cancel", Integer.MAX_VALUE))).isTrue();
        assertThat(EventDispatcher.getShutdownTrace()).isEmpty();
    }

    @Test
    void eachEventOfABatchIsTakenWithItsOwnTimeAndForTheSendingDevice() {
        // A thread-safe list, in case the bus calls the listener on another thread.
        List<Object> warnings = new CopyOnWriteArrayList<>();
        PropertyChangeListener listener = evt -> warnings.add(evt.getNewValue());
        EventBus.getInstance().register("warning", listener);
        try {
            delegator.removeDevices(Collections.singletonList(b));
            dispatcher.dispatch(a, Arrays.asList(event("warning", 0), event("shutdown", 60)));
            // The warning event turns into text giving the shutdown's 60 seconds.
            assertThat(warnings.toString()).contains("shutdown in 60 seconds");
            // Clears a's pending shutdown before the cluster part.
            dispatcher.dispatch(a, Collections.singletonList(event("cancel", 0)));

            b = device("b");
            a.setCluster(true);
            dispatcher.accept(b, event("shutdown", 120));
            // b's shutdown of 120 seconds comes first. a's batch holds a shutdown and then a
            // cancel, both for a.
            dispatcher.dispatch(a, Arrays.asList(event("shutdown", 60), event("cancel", 0)));
            // Only b is left in the trace, since a's own cancel in the batch undid a's shutdown.
            assertThat(EventDispatcher.getShutdownTrace()).extracting(t -> t.getDevice().getUuid()).containsExactly("b");
        } finally {
            EventBus.getInstance().unregister("warning", listener);
        }
    }
}
