/*
 * Exercises NmcConnector's two steps for incoming MQTT messages. getTopicId maps a topic string to
 * a numeric category. parseData then turns that category's JSON into updated DeviceData, a list of
 * UpsEvent, ShutdownSettings, a device id, or null. The connector remembers earlier messages, so
 * several assertions depend on the one before. Repeated cancels and repeated normal quality are
 * dropped, and settings equal to the stored configuration give null. The EventDispatcher trace is
 * cleared and a new connector is built before each test.
 */
package com.sydalor.sps.remote.connector;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alibaba.fastjson.JSON;
import com.sydalor.sps.TestHome;
import com.sydalor.sps.data.DataDelegator;
import com.sydalor.sps.model.Device;
import com.sydalor.sps.model.ShutdownSettings;
import com.sydalor.sps.remote.DeviceData;
import com.sydalor.sps.remote.EventDispatcher;
import com.sydalor.sps.remote.MqttService;
import com.sydalor.sps.remote.MqttSetup;
import com.sydalor.sps.remote.UpsEvent;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NmcConnectorTest {

    /**
     * Mocked; only getDevice is stubbed, and only in the settings test.
     */
    final MqttService service = mock(MqttService.class);
    DeviceData data;
    NmcConnector connector;

    @BeforeAll
    static void init() {
        TestHome.get();
    }

    @BeforeEach
    void create() {
        EventDispatcher.clearTrace();
        data = new DeviceData();
        data.setUuid("card-1");
        data.setAddress("10.0.0.2:8883");
        // MqttSetup wraps the same DeviceData, and measure messages update that object in place.
        connector = new NmcConnector(service, new MqttSetup(data));
    }

    @SuppressWarnings("unchecked")
    UpsEvent event(int topicId, String json) {
        // parseData returns a plain Object. The cast assumes a List of UpsEvent, and a dropped
        // event comes back as null.
        List<UpsEvent> events = (List<UpsEvent>) connector.parseData(topicId, JSON.parseObject(json));
        return events == null ? null : events.get(0);
    }

    @Test
    void topicIds() {
        String group = "mbdetnrs/2.0/protectionService/clients/c/groups/g";
        String supplier = "mbdetnrs/2.0/protectionService/suppliers/s/clients/";
        // Categories seen here: 1 for measures, 2 for shutdown actions and power summaries, 3 for
        // settings changes and unbind results, 90 for the supplier list, 99 for bind, and -1 for
        // other topics such as group status.
        assertThat(connector.getTopicId(group + "/actions/shutdown")).isEqualTo(2);
        assertThat(connector.getTopicId("mbdetnrs/2.0/powerService/suppliers/p/summary")).isEqualTo(2);
        assertThat(connector.getTopicId(group + "/actions/updateSettings/shutdown")).isEqualTo(3);
        assertThat(connector.getTopicId("mbdetnrs/2.0/powerDistributions/1/status")).isEqualTo(1);
        assertThat(connector.getTopicId("monitoringService/pdcData")).isEqualTo(1);
        // The topic text contains a literal "?=", which is matched as written.
        assertThat(connector.getTopicId(supplier + "bind?=/c")).isEqualTo(99);
        assertThat(connector.getTopicId(supplier + "unbind?=/c")).isEqualTo(3);
        assertThat(connector.getTopicId("mbdetnrs/2.0/powerService/suppliers")).isEqualTo(90);
        assertThat(connector.getTopicId(group + "/status")).isEqualTo(-1);
    }

    @Test
    void measuresSetTheModeByNameOrLoadAndBattery() {
        // Mode by name: "on battery" is 4, the line-interactive normal mode is 3, and an unknown
        // name is 12. On battery, state is 1 and there is no protection.
        assertThat(connector.parseData(1, JSON.parseObject("{\"mode\":\"on battery\"}"))).isSameAs(data);
        assertThat(data.getMode()).isEqualTo(4);
        assertThat(data.getState()).isEqualTo(1);
        assertThat(data.isHasProtection()).isFalse();
        connector.parseData(1, JSON.parseObject("{\"mode\":\"on line interactive normal\"}"));
        assertThat(data.getMode()).isEqualTo(3);
        connector.parseData(1, JSON.parseObject("{\"mode\":\"strange\"}"));
        assertThat(data.getMode()).isEqualTo(12);

        // Load and capacity become text with a percent sign, while the runtime stays a number.
        connector.parseData(1, JSON.parseObject("{\"UPS.PowerSummary.PercentLoad\":75,"
                + "\"UPS.PowerSummary.RunTimeToEmpty\":2636,\"UPS.PowerSummary.RemainingCapacity\":86}"));
        assertThat(data.getLoad()).isEqualTo("75%");
        assertThat(data.getBattery().getCapacity()).isEqualTo("86%");
        assertThat(data.getBattery().getSustainTime()).isEqualTo(2636);
        // These readings leave the mode from the previous message unchanged.
        assertThat(data.getMode()).isEqualTo(12);
        connector.parseData(1, JSON.parseObject("{\"UPS.PowerSummary.PercentLoad\":70}"));
        // A message without RemainingCapacity sets the capacity to null.
        assertThat(data.getBattery().getCapacity()).isNull();
    }

    @Test
    void eventsComeFromTheRuntimeOrFromTheOutputQuality() {
        UpsEvent event = event(2, "{\"runtimeToShutdown\":30}");
        assertThat(event.getState()).isEqualTo("shutdown");
        assertThat(event.getRemainTime()).isEqualTo(30);
        // The first cancel after a shutdown is passed on.
        assertThat(event(2, "{\"runtimeToShutdown\":-1}").getState()).isEqualTo("cancel");

        // Output quality "not powering" yields no event, and a second cancel in a row is dropped
        // as well.
        assertThat(event(2, "{\"quality\":\"not powering\"}")).isNull();
        assertThat(event(2, "{\"runtimeToShutdown\":-1}")).isNull();
        // Quality "normal" then yields a cancel with remaining time 0, and repeating it is
        // dropped.
        event = event(2, "{\"quality\":\"normal\"}");
        assertThat(event.getState()).isEqualTo("cancel");
        assertThat(event.getRemainTime()).isZero();
        assertThat(event(2, "{\"quality\":\"normal\"}")).isNull();
    }

    @Test
    void settingsFromTheCardOnlyWhenTheyChangeAndTheUnbindResultNamesTheDevice() {
        // The stored configuration holds delay 10 and max execution time 20, so a card message
        // with the same values yields null.
        DataDelegator.getDelegator().setConfig("shutdown_delayTime", "10");
        DataDelegator.getDelegator().setConfig("shutdown_maxExecutionTime", "20");
        assertThat(connector.parseData(3, JSON.parseObject("{\"shutdownDelay\":10,\"shutdownDuration\":20}"))).isNull();
        // A changed delay of 15 yields the new settings.
        Object settings = connector.parseData(3, JSON.parseObject("{\"shutdownDelay\":15,\"shutdownDuration\":20}"));
        assertThat(settings).isInstanceOf(ShutdownSettings.class);
        assertThat(((ShutdownSettings) settings).getShutdownDelay()).isEqualTo(15);

        // An unbind result with $err 0 names the device only when the service knows it. It gives
        // null while getDevice returns Mockito's default null, and "card-1" once it returns a
        // Device.
        assertThat(connector.parseData(3, JSON.parseObject("{\"$reqId\":2,\"$err\":0}"))).isNull();
        when(service.getDevice("card-1")).thenReturn(new Device());
        assertThat(connector.parseData(3, JSON.parseObject("{\"$reqId\":2,\"$err\":0}"))).isEqualTo("card-1");
    }
}
