/*
 * Runs DeviceDetector against servers started on local addresses. In HTTP mode it reads a card's
 * comm document over HTTPS and builds one DeviceData from it: identity, segments, model, broker
 * address and time. Host properties come with it, such as segment ids, host alias, certificate and
 * http state. In UDP mode it sends a scan request datagram. Each answer either gives an endpoint
 * whose UPS list is fetched over HTTPS, or describes a card directly. Properties are kept
 * statically by host or uuid and read back with getProperty and getProperties.
 */
package com.sydalor.sps.remote;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.sydalor.sps.stubs.DeviceKeys;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

/**
 * Reads a card's GET /etn/v1/comm served on 127.0.0.3, and UDP answers with a Winpower server's
 * UPS list on 127.0.0.5 (the test JVM runs in its own network namespace).
 */
class DeviceDetectorTest {

    /**
     * Single quotes are swapped for double quotes to give JSON, and %d takes a UTC time in
     * seconds. One supplier lists an unrelated entry point before its real one, so the detector
     * must search the access points. The mqtts protocol carries the broker port and a host alias.
     */
    static final String COMM = ("{'identification':{'name':'card','uuid':'u-1','serialNumber':'S1','macAddress':'M1','location':'L1'},"
            + "'time':{'utc':%d},"
            + "'services':{'members':["
            + "{'type':'protectionsupplier','name':'Main output','access-points':{'members':[{'entry-point':'other/x'},{'entry-point':'mbdetnrs/2.0/protectionService/suppliers/s0'}]}},"
            + "{'type':'protectionsupplier','name':'Output group 2','access-points':{'members':[{'entry-point':'mbdetnrs/2.0/protectionService/suppliers/s2'}]}},"
            + "{'device-type':'ups','name':'UPS 9'}]},"
            + "'protocols':{'members':[{'protocol':'https','port':'443'},{'protocol':'mqtts','host':'card-host','port':'8883'}]},"
            + "'certificates':{'members':[{'server':'PEM'}]}}").replace('\'', '"');

    @Test
    void commGivesIdentitySegmentsModelBrokerCertificateAndTimeOffset() throws Exception {
        DeviceKeys keys = new DeviceKeys("127.0.0.3");
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are given, so the server presents its key and checks no client.
        context.init(keys.keyManagers().getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.3", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/etn/v1/comm", exchange -> {
            // The device clock is set an hour behind, so a time offset exists. Only its presence
            // is checked.
            byte[] body = String.format(COMM, System.currentTimeMillis() / 1000 - 3600).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            List<DeviceData> found = new DeviceDetector(DeviceDetector.BY_HTTP).detect("127.0.0.3");
            assertThat(found).hasSize(1);
            DeviceData item = found.get(0);
            // A card found over HTTP is type 0.
            assertThat(item.getType()).isZero();
            assertThat(item.getUuid()).isEqualTo("u-1");
            assertThat(item.getName()).isEqualTo("card");
            assertThat(item.getSn()).isEqualTo("S1");
            assertThat(item.getModel()).isEqualTo("UPS 9");
            // The two protection suppliers give segments 0 and 2, in document order.
            assertThat(item.getSegments()).containsExactly(0, 2);
            // The broker address uses the scanned host with the mqtts port, not the alias, which
            // is kept as the hostAlias property. The https port 443 does not appear in the base
            // URL.
            assertThat(item.getAddress()).isEqualTo("127.0.0.3:8883");
            assertThat(item.getBaseUrl()).isEqualTo("https://127.0.0.3");
            assertThat(item.getTime()).isNotNull();
            // The segments property maps each segment number to its supplier id.
            assertThat(JSON.parseObject(DeviceDetector.getProperty("127.0.0.3", "segments")))
                    .containsEntry("0", "s0").containsEntry("2", "s2").hasSize(2);
            assertThat(DeviceDetector.getProperty("127.0.0.3", "hostAlias")).isEqualTo("card-host");
            assertThat(DeviceDetector.getProperty("127.0.0.3", "certificate")).isEqualTo("PEM");
            // A successful read sets the host's http property to ok.
            assertThat(DeviceDetector.getProperty("127.0.0.3", "http")).isEqualTo("ok");
        } finally {
            server.stop(0);
        }
    }

    @Test
    void aCardThatDoesNotAnswerIsMarkedLost() {
        // With nothing listening, detect returns null rather than an empty list, and the host is
        // marked lost.
        assertThat(new DeviceDetector(DeviceDetector.BY_HTTP).detect("127.0.0.4")).isNull();
        assertThat(DeviceDetector.getProperty("127.0.0.4", "http")).isEqualTo("lost");
    }

    /**
     * One plain UPS with segments "0,1" and an empty cluster, and one group with cluster "G" and a
     * list of member devices.
     */
    static final String UPSLIST = ("{'data':[{'id':'u-1','alias':'UPS','model':'M1','segments':'0,1','serialNumber':'S1','cluster':''},"
            + "{'id':'g-1','alias':'Group','model':'M2','segments':'0','cluster':'G','devices':[{'id':'m-1','alias':'A','model':'M3'}]}]}")
            .replace('\'', '"');

    @Test
    void aUdpAnswerOnTheScannedHostLeadsToItsUpsListOrNamesACard() throws Exception {
        DeviceKeys keys = new DeviceKeys("127.0.0.5");
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.keyManagers().getKeyManagers(), null, null);
        // Port 8443 matches the endpoint port in the first UDP answer.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.5", 8443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/api/v1/assetDevice/upslistForsps", exchange -> {
            byte[] body = UPSLIST.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // the answers name another address: the scanned host takes its place
        String[] answers = {"{\"address\":\"10.9.8.7:8883\",\"endPoint\":\"https://10.9.8.7:8443\",\"hostname\":\"wp\",\"time\":\""
                + (System.currentTimeMillis() - 3600000) + "\"}",
                "{\"address\":\"10.9.8.7:8883\",\"segments\":\"0,2\",\"uuid\":\"c-1\",\"model\":\"M4\"}"};
        // The detector sends its scan to port 6787 on the scanned host. The thread answers one
        // request per detect call, in order: the first call gets the endpoint answer, the second
        // the card answer.
        try (DatagramSocket udp = new DatagramSocket(new InetSocketAddress("127.0.0.5", 6787))) {
            new Thread(() -> {
                try {
                    for (String answer : answers) {
                        DatagramPacket packet = new DatagramPacket(new byte[256], 256);
                        udp.receive(packet);
                        // The request body must be exactly the scan request JSON.
                        assertThat(new String(packet.getData(), 0, packet.getLength())).isEqualTo("{\"scanRequestFrom\":\"sps\"}");
                        // The reply goes back to the sender's own socket address.
                        udp.send(new DatagramPacket(answer.getBytes(), answer.length(), packet.getSocketAddress()));
                    }
                } catch (Exception ignored) {
                }
            }).start();

            List<DeviceData> found = new DeviceDetector(DeviceDetector.BY_UDP).detect("127.0.0.5");
            // The UPS list is returned in the order of its data array.
            assertThat(found).extracting(DeviceData::getUuid).containsExactly("u-1", "g-1");
            DeviceData ups = found.get(0);
            assertThat(ups.getType()).isEqualTo(1);
            // The address keeps the answer's port but takes the scanned host, and the base URL
            // does the same with the endpoint's port.
            assertThat(ups.getAddress()).isEqualTo("127.0.0.5:8883");
            assertThat(ups.getBaseUrl()).isEqualTo("https://127.0.0.5:8443");
            assertThat(ups.getSegments()).containsExactly(0, 1);
            // An empty cluster string means not a cluster, while "G" marks the group.
            assertThat(ups.isCluster()).isFalse();
            assertThat(ups.getHostname()).isEqualTo("wp");
            assertThat(ups.getTime()).isNotNull();
            DeviceData group = found.get(1);
            assertThat(group.isCluster()).isTrue();
            // A group's model is its alias, not its model field.
            assertThat(group.getModel()).isEqualTo("Group");
            // The group's members are stored under its uuid, each as "alias,model".
            assertThat(DeviceDetector.getProperties("g-1")).isEqualTo(Map.of("m-1", "A,M3"));
            assertThat(DeviceDetector.getProperty("127.0.0.5", "http")).isEqualTo("ok");

            // The second scan gets the card answer: a single type 0 device with segments from
            // "0,2" and the answer's model.
            found = new DeviceDetector(DeviceDetector.BY_UDP).detect("127.0.0.5");
            assertThat(found).hasSize(1);
            assertThat(found.get(0).getType()).isZero();
            assertThat(found.get(0).getAddress()).isEqualTo("127.0.0.5:8883");
            assertThat(found.get(0).getSegments()).containsExactly(0, 2);
            assertThat(found.get(0).getModel()).isEqualTo("M4");
        } finally {
            server.stop(0);
        }
    }
}
