/*
 * Tests DefaultMqttService's device bookkeeping against the shared delegator. A discovery answer
 * prunes stored type 1 devices. A device detected again is merged into its in-memory data and its
 * stored copy. A push from a device that is not stored closes its connector, and a shutdown event
 * raises an alert. Each test builds its own service. Devices a test stores are removed in finally
 * so later tests that list devices are not affected.
 */
package com.sydalor.sps.remote;

import static org.assertj.core.api.Assertions.assertThat;

import com.sydalor.sps.TestHome;
import com.sydalor.sps.data.DataDelegator;
import com.sydalor.sps.data.Delegator;
import com.sydalor.sps.model.Device;
import com.sydalor.sps.model.Message;
import com.sydalor.sps.web.form.WinpowerPush;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AbstractMqttServiceTest {

    static Delegator delegator;

    @BeforeAll
    static void init() {
        TestHome.get();
        delegator = DataDelegator.getDelegator();
    }

    static DeviceData data(String uuid, int type, String address, String name) {
        DeviceData data = new DeviceData();
        data.setUuid(uuid);
        data.setType(type);
        data.setAddress(address);
        data.setName(name);
        return data;
    }

    /**
     * The name is set to the uuid so stored devices can be told apart.
     */
    static Device device(String uuid, int type, String address) {
        Device device = new Device();
        device.setUuid(uuid);
        device.setType(type);
        device.setAddress(address);
        device.setName(uuid);
        return device;
    }

    @Test
    void winpowerDevicesAtTheAddressThatTheAnswerNoLongerListsAreRemoved() {
        // Two type 1 devices share one address with a type 0 device, and a third type 1 device
        // sits at another address.
        List<Device> stored = Arrays.asList(device("w-1", 1, "127.0.0.21:8883"), device("w-2", 1, "127.0.0.21:8883"),
                device("n-1", 0, "127.0.0.21:8883"), device("w-3", 1, "127.0.0.22:8883"));
        delegator.saveDevices(stored);
        DefaultMqttService service = new DefaultMqttService();
        try {
            // A null answer returns empty and removes nothing: no answer is not treated as an
            // empty list.
            assertThat(service.postDiscovered("127.0.0.21", null)).isEmpty();
            assertThat(delegator.getDevices()).extracting(Device::getUuid).contains("w-1", "w-2", "n-1", "w-3");

            List<DeviceData> items = Collections.singletonList(data("w-1", 1, "127.0.0.21:8883", "w-1"));
            // The answer lists only w-1 and is returned as the same list. w-2, type 1 at the
            // answering address but not listed, is removed. n-1 stays because it is type 0, and
            // w-3 because its address differs.
            assertThat(service.postDiscovered("127.0.0.21", items)).isSameAs(items);
            assertThat(delegator.getDevices()).extracting(Device::getUuid).contains("w-1", "n-1", "w-3").doesNotContain("w-2");
            // The listed data becomes the service's live data for w-1.
            assertThat(service.getData("w-1")).isSameAs(items.get(0));
            List<Message> messages = delegator.getMessages(Collections.singletonMap("message", "message.winpowerdelete.title"), 0, 1);
            // The removal logs a message naming the removed uuid and the ip, with three arguments
            // in all.
            assertThat(messages.get(0).getArgs()).containsEntry("uuid", "w-2").containsEntry("ip", "127.0.0.21").hasSize(3);
        } finally {
            delegator.removeDevices(stored);
        }
    }

    @Test
    void aDeviceSeenAgainIsUpdatedInPlaceAndItsStoredCopyWhenItDiffers() {
        DefaultMqttService service = new DefaultMqttService();
        DeviceData first = data("d-1", 1, "127.0.0.23:8883", "old");
        // State and mqttAuth are set only on the first detection.
        first.setState(1);
        first.setMqttAuth("K|S");
        service.onDetected(first);
        Device stored = device("d-1", 1, "127.0.0.23:8883");
        // The stored copy still has the first address, so the second detection finds it out of
        // date.
        delegator.saveDevice(stored);
        try {
            // The second detection brings a different type, address, name and segments.
            DeviceData again = data("d-1", 0, "127.0.0.24:8883", "new");
            again.setSegments(new int[] {0, 2});
            service.onDetected(again);
            // The first object is kept and updated in place. Name, address and segments come from
            // the new data. State, type and mqttAuth keep their first values.
            assertThat(service.getData("d-1")).isSameAs(first);
            assertThat(first.getName()).isEqualTo("new");
            assertThat(first.getAddress()).isEqualTo("127.0.0.24:8883");
            assertThat(first.getSegments()).containsExactly(0, 2);
            assertThat(first.getState()).isEqualTo(1);
            assertThat(first.getType()).isEqualTo(1);
            assertThat(first.getMqttAuth()).isEqualTo("K|S");
            // Reading past the cache shows the stored device was rewritten with the new name and
            // address.
            delegator.resetCache();
            assertThat(delegator.getDevice("d-1").getName()).isEqualTo("new");
            assertThat(delegator.getDevice("d-1").getAddress()).isEqualTo("127.0.0.24:8883");
        } finally {
            delegator.removeDevices(Collections.singletonList(stored));
        }
    }

    @Test
    void aWinpowerPushForADeviceThatIsNotStoredStillClosesItsConnector() {
        DefaultMqttService service = new DefaultMqttService();
        service.onDetected(data("w-9", 1, "127.0.0.25:8883", "w-9"));
        // onDetected created a connector for w-9, which is fetched before the push.
        MqttConnector connector = service.getConnector("w-9");
        service.onDataReceived("w-9", 3, new WinpowerPush());
        // w-9 was never stored, yet the push still removes its connector from the service.
        assertThat(service.getConnectors()).doesNotContain(connector);
    }

    @Test
    void aShutdownEventWithAnEmptyReasonRaisesTheShutdownAlert() {
        DefaultMqttService service = new DefaultMqttService();
        UpsEvent event = new UpsEvent();
        event.setState("shutdown");
        // An empty reason does not stop the shutdown alert.
        event.setReason("");
        service.handleEvent(device("n-9", 0, "127.0.0.26:8883"), event);
        // The alert list holds the uuid of the device that sent the event.
        assertThat(service.alertDevices).containsExactly("n-9");
    }
}
