/*
 * Runs fourteen ordered tests that take one service and one WinpowerServer object through binding,
 * commands, pushes, a restart, deletion and a final shutdown. State passes from test to test
 * through the static fields: the running home and server, the admin token, the client id read once
 * from props, and the discovery answer that test 9 keeps for test 12. Most checks poll with
 * SpsHome.await, because the server's view (bound, received) and the service's device list change
 * some time after each call.
 */
package com.sydalor.sps;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sydalor.sps.stubs.NmcCard;
import com.sydalor.sps.stubs.WinpowerServer;

import java.net.InetAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.stream.Collectors;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The jobs around a Winpower server, run against the built home and the server stand-in on
 * 127.0.0.3: scan, registration, binding a UPS and a group, cmds and changes from the server, a
 * device it stops listing, its push, SPS's own UDP and mDNS discovery, and the local device list.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WinpowerIT {

    static WinpowerServer server;
    static SpsHome home;
    /**
     * Admin token used by api; replaced in test 9 after the service restarts.
     */
    static String token;
    /**
     * Read once from props; the server keys its bindings and issued credentials by it.
     */
    static String clientId;
    /**
     * Discovery answer saved by test 9 and compared with the mDNS record in test 12, so test 12
     * needs test 9 to have run first.
     */
    static JSONObject sps;

    @BeforeAll
    static void start() throws Exception {
        server = new WinpowerServer("127.0.0.3", "wp-admin", "Wp@pass1");
        home = new SpsHome();
        home.start();
        token = home.login("Admin@123");
        clientId = api("GET", "/api/sps/props", null).getJSONObject("data").getString("spsClientId");
    }

    @AfterAll
    static void stop() throws Exception {
        // The service is closed before the server stops.
        home.close();
        server.stop();
    }

    static JSONObject api(String method, String path, String body) {
        // Every call carries the current shared token.
        return home.api(method, path, body, token);
    }

    static JSONArray bound() {
        // Devices the service has saved, as listed by the device settings endpoint.
        return api("GET", "/api/device/settings", null).getJSONArray("data");
    }

    static JSONObject last() {
        List<JSONObject> received = server.received();
        // Returns an empty object when nothing was received, so a caller's getters give null or 0
        // instead of failing on an index.
        return received.isEmpty() ? new JSONObject() : received.get(received.size() - 1);
    }

    static boolean save(String uuid) {
        // Saves one device on segment 0 and returns the data flag.
        return api("POST", "/api/secure/device/save", "[{\"uuid\":\"" + uuid + "\",\"segment\":0}]").getBooleanValue("data");
    }

    static JSONArray verify(String uuid, String password) {
        // Checks the server account for one device; the answer holds one boolean per entry sent.
        return api("POST", "/api/secure/device/verify_auth", "[{\"deviceId\":\"" + uuid + "\",\"username\":\"wp-admin\",\"password\":\""
                + password + "\"}]").getJSONArray("data");
    }

    static List<String> uuids(JSONArray array) {
        return array.stream().map(o -> ((JSONObject) o).getString("uuid")).collect(Collectors.toList());
    }

    @Test
    @Order(1)
    void scanFindsTheServerByUdpWithItsUpsAndGroup() {
        JSONArray found = api("POST", "/api/secure/device/scan", "[\"127.0.0.3\"]").getJSONArray("data");
        // The scan lists the UPS before its group.
        assertThat(uuids(found)).containsExactly(server.ups, server.group);
        JSONObject ups = found.getJSONObject(0);
        assertThat(ups.getIntValue("type")).isEqualTo(1);
        // address and baseUrl point to the same host on different ports, 8883 and 8443.
        assertThat(ups.getString("address")).isEqualTo("127.0.0.3:8883");
        assertThat(ups.getString("baseUrl")).isEqualTo("https://127.0.0.3:8443");
        assertThat(ups.getJSONArray("segments")).containsExactly(0, 1);
        assertThat(ups.getBooleanValue("cluster")).isFalse();
        JSONObject group = found.getJSONObject(1);
        assertThat(group.getBooleanValue("cluster")).isTrue();
        assertThat(group.getString("model")).isEqualTo("Group");
        assertThat(group.getString("clusterName")).isEqualTo("Group 1");
    }

    @Test
    @Order(2)
    void verifyAuthRegistersSpsWithTheServersAccountOnly() throws Exception {
        // A wrong password leaves nothing issued for this client id.
        assertThat(verify(server.ups, "wrong")).containsExactly(false);
        assertThat(server.issued(clientId)).isNull();
        assertThat(verify(server.ups, "Wp@pass1")).containsExactly(true);
        assertThat(server.issued(clientId)).isNotNull();
        assertThat(home.messages()).contains("message.verifyauth.title");
    }

    @Test
    @Order(3)
    void saveConnectsWithTheIssuedKeyAndSpsCertificateAndMeasuresArrive() throws Exception {
        assertThat(save(server.ups)).isTrue();
        // The credential the server issued is the one the service stores for the device.
        assertThat(home.sql("select mqttAuth from t_device")).containsExactly(server.issued(clientId));
        // Waits up to 60 for the server to record this client as bound to the UPS.
        SpsHome.await(() -> server.ups.equals(server.bound().get(clientId)), 60);
        assertThat(home.messages()).contains("message.binddevice.title", "message.connected.title");
        // The newest message from the service names it by client id and reports powerSource 0.
        assertThat(last().getString("agentName")).isEqualTo(clientId);
        assertThat(last().getIntValue("powerSource")).isZero();
        KeyStore sps = KeyStore.getInstance("PKCS12");
        // The client certificate the server saw must be the sps entry of the test resource
        // /sps.p12.
        sps.load(getClass().getResourceAsStream("/sps.p12"), "sps-keystore".toCharArray());
        assertThat(server.clientCertificate).isEqualTo(sps.getCertificate("sps"));

        server.publishMeasures();
        // Polls until the published measures show up as a 30% load in the device settings.
        SpsHome.await(() -> "30%".equals(bound().getJSONObject(0).getString("load")), 10);
        JSONObject data = bound().getJSONObject(0);
        assertThat(data.getIntValue("mode")).isEqualTo(3);
        assertThat(data.getIntValue("state")).isEqualTo(1);
        assertThat(data.getJSONObject("battery").getString("capacity")).isEqualTo("100%");
        assertThat(data.getJSONObject("battery").getIntValue("sustainTime")).isEqualTo(3600);
    }

    @Test
    @Order(4)
    void aWarningCmdShowsItsMessage() throws Exception {
        server.warn("CommunicationLost");
        // The warning reaches the command log as a wall line naming the device.
        SpsHome.await(() -> home.file("stub-commands.log").contains("wall 127.0.0.3 - Communication lost"), 10);
    }

    @Test
    @Order(5)
    void savingTheGroupReplacesTheUpsAndFollowsTheGroupsMembers() throws Exception {
        assertThat(verify(server.group, "Wp@pass1")).containsExactly(true);
        assertThat(save(server.group)).isTrue();
        // Saving the group sends a deleteSps message to the server, releasing the UPS binding.
        assertThat(server.received()).anyMatch(info -> "true".equals(info.getString("deleteSps")));
        SpsHome.await(() -> server.group.equals(server.bound().get(clientId)), 60);
        // For the group, the latest message from the service carries no powerSource.
        assertThat(last().containsKey("powerSource")).isFalse();
        // The list starts with the group, followed by its two members in any order.
        assertThat(uuids(bound())).startsWith(server.group).containsExactlyInAnyOrder(server.group, server.members.get(0), server.members.get(1));
        server.publishMeasures();
        // Measures for the group set mode 0 on its entry.
        SpsHome.await(() -> bound().getJSONObject(0).getIntValue("mode") == 0, 10);
        assertThat(bound().getJSONObject(0).getBooleanValue("hasProtection")).isTrue();
    }

    @Test
    @Order(6)
    void aShutdownCmdCountsDownAndACancelCmdStopsIt() throws Exception {
        String settings = "{\"action\":1,\"shutdownDelay\":8,\"shutdownDuration\":30}";
        // Delay 8 and duration 30 are saved locally and then reported to the server.
        assertThat(api("POST", "/api/secure/sps/shutdown_setting", settings).getBooleanValue("data")).isTrue();
        SpsHome.await(() -> last().getIntValue("shutdownDelay") == 8, 10);
        server.powerFail(60);
        // powerFail starts the countdown, which is announced with the 8-second delay.
        SpsHome.await(() -> home.file("stub-commands.log").contains("wall The server will shutdown in 8 seconds as requested by UPS 127.0.0.3"), 10);
        server.powerRestore();
        SpsHome.await(() -> home.file("log/event.log").contains("[127.0.0.3]Event ended: Shutdown timer"), 10);
        // Sleeps past the 8-second delay, so a countdown that had not been cancelled would have
        // logged shutdown -P by now.
        Thread.sleep(10000);
        assertThat(home.file("stub-commands.log")).doesNotContain("shutdown -P");
    }

    @Test
    @Order(7)
    void changesFromTheServerSetTheSettingsMoveAndRemoveThePowerSource() throws Exception {
        // Settings pushed by the server replace the local shutdown settings and log a handleos
        // message.
        server.pushSettings(20, 40);
        SpsHome.await(() -> api("GET", "/api/sps/shutdown_setting", null).getJSONObject("data").getIntValue("shutdownDelay") == 20, 10);
        assertThat(api("GET", "/api/sps/shutdown_setting", null).getJSONObject("data").getIntValue("shutdownDuration")).isEqualTo(40);
        assertThat(home.messages().get(0)).isEqualTo("message.handleos.title");

        // change moves the client's binding back to the UPS, after which the bound list holds only
        // it.
        server.change(clientId, server.ups, 20, 40);
        SpsHome.await(() -> server.ups.equals(server.bound().get(clientId)), 30);
        assertThat(uuids(bound())).containsExactly(server.ups);
        assertThat(home.messages()).contains("message.binddevice.title");

        // A change with no device removes both the binding and the saved device.
        server.change(clientId, null, 0, 0);
        SpsHome.await(() -> bound().isEmpty(), 10);
        assertThat(home.messages()).contains("message.deletedevice.title");
    }

    @Test
    @Order(8)
    void aPushFromTheServerValidatesReplacesTheBoundDeviceAndConnects() throws Exception {
        // Binds the group first, so the valid push below has a device to replace.
        assertThat(save(server.group)).isTrue();
        JSONObject body = server.pushBody(clientId, server.ups, 3, 30);
        body.getJSONObject("powerSource").remove("sn");
        // Without sn in powerSource the push is rejected with a message naming the field.
        assertThat(server.push("127.0.0.1", "admin", "Admin@123", body).getString("msg")).isEqualTo("sn is required in powerSource");
        body = server.pushBody(clientId, server.ups, 2000, 30);
        // A delay of 2000 is past the 0~1800 range and is rejected, as it would be for a local
        // setting.
        assertThat(server.push("127.0.0.1", "admin", "Admin@123", body).getString("msg")).startsWith("Invalid delay time '2000'");
        // Counted before the valid push, so exactly one new bind message can be checked.
        int binds = home.count("message.binddevice.title");

        body = server.pushBody(clientId, server.ups, 3, 30);
        assertThat(server.push("127.0.0.1", "admin", "Admin@123", body).getBooleanValue("data")).isTrue();
        assertThat(home.count("message.binddevice.title")).isEqualTo(binds + 1);
        assertThat(home.messages()).contains("message.handleos.title");
        SpsHome.await(() -> server.ups.equals(server.bound().get(clientId)), 20);
        // The group and its members give way to the UPS alone.
        SpsHome.await(() -> uuids(bound()).equals(List.of(server.ups)), 10);
        assertThat(bound().getJSONObject(0).getString("address")).isEqualTo("127.0.0.3:8883");
        assertThat(api("GET", "/api/sps/shutdown_setting", null).getJSONObject("data").getIntValue("shutdownDelay")).isEqualTo(3);
    }

    @Test
    @Order(9)
    void theUdpResponderAnswersAServerAndItsStartConnectsTheStoredDevices() throws Exception {
        server.stop();
        // Stops the service through its own run command and waits up to 30 for status to report it
        // stopped before starting again.
        home.run("stop");
        SpsHome.await(() -> home.run("status").contains("SPS service is stopped"), 30);
        home.start();
        // The old token is replaced with one from the new run.
        token = home.login("Admin@123");
        // the first scheduled check found no server; the next scan is 30 s later
        SpsHome.await(() -> home.output("service").contains("Connect to device \"127.0.0.3\" aborted for no discovery"), 30);
        // Started only after the failed discovery, so the service must find it again through the
        // UDP answer below.
        server.start();
        int connected = home.count("message.connected.title");
        sps = server.discover("127.0.0.1", true);
        assertThat(sps.getString("ip")).isEqualTo("127.0.0.1");
        assertThat(sps.getString("clientId")).isEqualTo(clientId);
        assertThat(sps.getString("name")).isEqualTo("SPS-" + clientId);
        assertThat(sps.getString("baseUrl")).isEqualTo("https://127.0.0.1:9443");
        assertThat(sps.getString("loginPath")).isEqualTo("/api/user/login");
        assertThat(sps.getString("pushPath")).isEqualTo("/api/secure/winpower/push");
        // After the answer the service reconnects the stored UPS and logs one more connected
        // message.
        SpsHome.await(() -> home.count("message.connected.title") > connected, 10);
        assertThat(server.bound()).containsEntry(clientId, server.ups);
    }

    @Test
    @Order(10)
    void deletePublishesDeleteSps() throws Exception {
        // Deleting the device makes the service publish deleteSps, and the server drops the
        // binding.
        assertThat(api("DELETE", "/api/secure/device/delete/" + server.ups, null).getBooleanValue("data")).isTrue();
        SpsHome.await(() -> "true".equals(last().getString("deleteSps")), 10);
        assertThat(server.bound()).doesNotContainKey(clientId);
    }

    @Test
    @Order(11)
    void aBoundDeviceTheServerNoLongerListsIsRemovedAtTheNextScan() throws Exception {
        // The first scan refreshes the device list so the UPS can be saved again.
        api("POST", "/api/secure/device/scan", "[\"127.0.0.3\"]");
        assertThat(save(server.ups)).isTrue();
        server.unlist(server.ups);
        // After unlist, this scan returns only the group, removes the saved UPS and logs
        // winpowerdelete.
        JSONArray found = api("POST", "/api/secure/device/scan", "[\"127.0.0.3\"]").getJSONArray("data");
        assertThat(uuids(found)).containsExactly(server.group);
        assertThat(home.messages()).contains("message.winpowerdelete.title");
        assertThat(bound()).isEmpty();
    }

    @Test
    @Order(12)
    void dnsDiscoveryAnnouncesSpsOnLoopback() throws Exception {
        // A JmDNS instance on loopback, used only for this lookup and closed in finally.
        JmDNS dns = JmDNS.create(InetAddress.getByName("127.0.0.1"), "it");
        try {
            // Waits up to 6000 ms for services of this type.
            ServiceInfo[] found = dns.list("_mqtt._tcp.local.", 6000);
            assertThat(found).hasSize(1);
            assertThat(found[0].getName()).isEqualTo("SPS-" + clientId);
            assertThat(found[0].getPort()).isEqualTo(9443);
            // time is dropped, so every other field of the UDP answer must match a property of the
            // record.
            sps.remove("time");
            for (String name : sps.keySet()) {
                assertThat(found[0].getPropertyString(name)).isEqualTo(sps.getString(name));
            }
        } finally {
            dns.close();
        }
    }

    @Test
    @Order(13)
    void theDeviceListScansTheLocalSubnetAndFindsTheStandIns() throws Exception {
        NmcCard card = new NmcCard("127.0.0.2", "admin", "admin", 0);
        try {
            JSONArray found = api("GET", "/api/secure/device/list", null).getJSONArray("data");
            // The UPS is absent since test 11 unlisted it; the group and the card are found.
            assertThat(uuids(found)).containsExactlyInAnyOrder(card.uuid, server.group);
        } finally {
            card.stop();
        }
    }

    @Test
    @Order(14)
    void aShutdownCmdRunsTheCountdownAndShutsDown() throws Exception {
        // Binds the group with a 3-second delay through a push.
        JSONObject body = server.pushBody(clientId, server.group, 3, 30);
        assertThat(server.push("127.0.0.1", "admin", "Admin@123", body).getBooleanValue("data")).isTrue();
        SpsHome.await(() -> server.group.equals(server.bound().get(clientId)), 20);
        server.powerFail(60);
        // No restore follows this time, so the countdown ends in shutdown -P now within 30.
        SpsHome.await(() -> home.file("stub-commands.log").contains("shutdown -P now"), 30);
        assertThat(home.file("stub-commands.log")).contains("wall The server will shutdown in 3 seconds as requested by UPS 127.0.0.3");
        assertThat(home.messages()).contains("message.shutdown.title");
    }
}
