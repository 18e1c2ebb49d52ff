/*
 * Tests how WinpowerConnector turns its MQTT messages into data. It covers topic ids, UPS
 * measures, group membership, merged shutdown commands and power-source changes. getMqttClient is
 * overridden to return a Mockito mock, so the subscriptions made by onConnected can be verified
 * without a broker. MqttService is mocked to return, for uuid wp-1, a Device holding auth "K|S",
 * along with empty MQTT properties. parseData either updates the shared DeviceData in place or
 * returns events or a WinpowerPush.
 */
package com.sydalor.sps.remote.connector;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.alibaba.fastjson.JSON;
import com.sydalor.sps.TestHome;
import com.sydalor.sps.model.Device;
import com.sydalor.sps.remote.DeviceData;
import com.sydalor.sps.remote.DeviceDetector;
import com.sydalor.sps.remote.MqttService;
import com.sydalor.sps.remote.MqttSetup;
import com.sydalor.sps.remote.UpsEvent;
import com.sydalor.sps.utils.SpsUtils;
import com.sydalor.sps.web.form.WinpowerPush;

import java.util.List;
import java.util.Properties;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WinpowerConnectorTest {

    final MqttService service = mock(MqttService.class);
    final MqttClient mqtt = mock(MqttClient.class);
    /**
     * One Device per test instance; the connector reads its mqttAuth and cluster flag through
     * service.getDevice.
     */
    final Device device = new Device();
    DeviceData data;
    WinpowerConnector connector;

    @BeforeAll
    static void init() {
        TestHome.get();
    }

    @BeforeEach
    void create() {
        data = new DeviceData();
        data.setUuid("wp-1");
        data.setAddress("10.0.0.3:8883");
        device.setMqttAuth("K|S");
        when(service.getDevice("wp-1")).thenReturn(device);
        when(service.getMqttProperties()).thenReturn(new Properties());
        // The anonymous subclass keeps the connector from opening a real MQTT connection.
        connector = new WinpowerConnector(service, new MqttSetup(data)) {
            @Override
            public MqttClient getMqttClient() {
                return mqtt;
            }
        };
    }

    Object parse(int topicId, String json) {
        // Lets the JSON be written with single quotes, which become double quotes before parsing,
        // so values cannot contain an apostrophe.
        return connector.parseData(topicId, JSON.parseObject(json.replace('\'', '"')));
    }

    @Test
    void topicIds() {
        // Ids: 0 for settings info and 1 for measures of any UPS id. Shutdown commands get 2 and
        // setting changes 3, but only when the path holds this client's id; another client's path
        // gives -1.
        String id = SpsUtils.getSpsClientId();
        assertThat(connector.getTopicId("/api/1.0/client/setting/info")).isEqualTo(0);
        assertThat(connector.getTopicId("/api/1.0/ups/wp-1/sample/measures")).isEqualTo(1);
        assertThat(connector.getTopicId("/api/1.0/ups/member-1/sample/measures")).isEqualTo(1);
        assertThat(connector.getTopicId("/api/1.0/client/setting/" + id + "/shutdownCmd")).isEqualTo(2);
        assertThat(connector.getTopicId("/api/1.0/winpower/setting/" + id + "/change")).isEqualTo(3);
        assertThat(connector.getTopicId("/api/1.0/client/setting/other/shutdownCmd")).isEqualTo(-1);
    }

    @Test
    void measuresOfAUpsGiveLoadBatteryAndModeAndStatusFourIsCommunicationLost() {
        // upsLoad 30.26 is rounded to one decimal, giving "30.3%", and mode 3 without a status
        // counts as protected.
        assertThat(parse(1, "{'params':{'upsMode':3,'upsLoad':30.26,'batteryCapacity':90,'batterySustainTime':1200}}")).isSameAs(data);
        assertThat(data.getState()).isEqualTo(1);
        assertThat(data.getMode()).isEqualTo(3);
        assertThat(data.isHasProtection()).isTrue();
        assertThat(data.getLoad()).isEqualTo("30.3%");
        assertThat(data.getBattery().getCapacity()).isEqualTo("90%");
        assertThat(data.getBattery().getSustainTime()).isEqualTo(1200);

        // Status 4 overrides the given mode and load. The result is mode -1, no protection, load
        // and capacity "-", and sustain time -1.
        parse(1, "{'params':{'status':4,'upsMode':3,'upsLoad':30}}");
        assertThat(data.getMode()).isEqualTo(-1);
        assertThat(data.isHasProtection()).isFalse();
        assertThat(data.getLoad()).isEqualTo("-");
        assertThat(data.getBattery().getCapacity()).isEqualTo("-");
        assertThat(data.getBattery().getSustainTime()).isEqualTo(-1);
        // Modes 1, 2 and 14 each leave the device unprotected.
        for (int mode : new int[] {1, 2, 14}) {
            parse(1, "{'params':{'upsMode':" + mode + "}}");
            assertThat(data.isHasProtection()).isFalse();
        }
        // A message without params yields null.
        assertThat(parse(1, "{'powerSourceId':'wp-1'}")).isNull();
    }

    @Test
    void aGroupFollowsItsMembersAndIsProtectedWhileOneIs() throws Exception {
        // As a cluster, the device's members are the property keys m-1 and m-2 of wp-1, each with
        // a comma-separated value. onConnected subscribes to each member's measures.
        device.setCluster(true);
        DeviceDetector.getProperties("wp-1").put("m-1", "A,M");
        DeviceDetector.getProperties("wp-1").put("m-2", "B,M");
        connector.onConnected();
        verify(mqtt).subscribe("/api/1.0/ups/m-1/sample/measures", 0);
        verify(mqtt).subscribe("/api/1.0/ups/m-2/sample/measures", 0);
        // Starts unprotected, so a later true can only come from a member message.
        data.setHasProtection(false);

        // A member's message returns the group's DeviceData with mode 0, not the member's status
        // or mode.
        assertThat(parse(1, "{'powerSourceId':'m-1','params':{'status':4,'upsMode':3}}")).isSameAs(data);
        assertThat(data.getMode()).isZero();
        assertThat(data.isHasProtection()).isFalse();
        // A source that is not a member leaves protection as it was.
        parse(1, "{'powerSourceId':'other','params':{'upsMode':3}}");
        assertThat(data.isHasProtection()).isFalse();
        // One member in mode 3 makes the group protected, and the same member in mode 1 makes it
        // unprotected again.
        parse(1, "{'powerSourceId':'m-2','params':{'upsMode':3}}");
        assertThat(data.isHasProtection()).isTrue();
        parse(1, "{'powerSourceId':'m-2','params':{'upsMode':1}}");
        assertThat(data.isHasProtection()).isFalse();
    }

    @Test
    @SuppressWarnings("unchecked")
    void cmdsOfOneStateMergeTheirReasonsAndTakeTheShortestTime() {
        // Of three cmds, two are shutdowns. Their reasons join as "a,b" in arrival order and the
        // shorter time wins, 30 over 60. The warning stays a separate event, second in the list.
        List<UpsEvent> events = (List<UpsEvent>) parse(2, "{'cmds':[{'state':'shutdown','type':'event','reason':'a','remainTime':60},"
                + "{'state':'warning','type':'event','reason':'w','remainTime':0},{'state':'shutdown','type':'event','reason':'b','remainTime':30}]}");
        assertThat(events).hasSize(2);
        assertThat(events.get(0).getState()).isEqualTo("shutdown");
        assertThat(events.get(0).getReason()).isEqualTo("a,b");
        assertThat(events.get(0).getRemainTime()).isEqualTo(30);
        assertThat(events.get(1).getReason()).isEqualTo("w");
        // A message without cmds gives an empty list, not null.
        assertThat((List<UpsEvent>) parse(2, "{}")).isEmpty();
    }

    @Test
    void aChangeGivesThePowerSourceWithTheCurrentAuthAndTheSettingsOrADeletion() {
        // A change builds a type 1 Device from the push. Its name comes from alias, its address
        // from this connection's DeviceData, and its auth from the stored Device.
        WinpowerPush push = (WinpowerPush) parse(3, "{'powerSourceId':'wp-2','segment':1,'cluster':'G','serialNumber':'S',"
                + "'model':'M','alias':'A','action':2,'shutdownDelay':20,'shutdownDuration':40}");
        Device source = push.getPowerSource();
        assertThat(source.getUuid()).isEqualTo("wp-2");
        assertThat(source.getType()).isEqualTo(1);
        assertThat(source.getSegment()).isEqualTo(1);
        assertThat(source.isCluster()).isTrue();
        assertThat(source.getName()).isEqualTo("A");
        assertThat(source.getAddress()).isEqualTo("10.0.0.3:8883");
        assertThat(source.getMqttAuth()).isEqualTo("K|S");
        assertThat(push.getShutdownSettings().getAction()).isEqualTo(2);
        assertThat(push.getShutdownSettings().getShutdownDelay()).isEqualTo(20);
        assertThat(push.getShutdownSettings().getShutdownDuration()).isEqualTo(40);
        // A cluster value of a single space does not mark a cluster, while "G" above does.
        assertThat(((WinpowerPush) parse(3, "{'powerSourceId':'wp-2','cluster':' '}")).getPowerSource().isCluster()).isFalse();

        // isDelete gives a push with neither a power source nor settings.
        push = (WinpowerPush) parse(3, "{'isDelete':true}");
        assertThat(push.getPowerSource()).isNull();
        assertThat(push.getShutdownSettings()).isNull();
    }
}
