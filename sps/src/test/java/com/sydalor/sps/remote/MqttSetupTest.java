/*
 * Checks MqttSetup.getMqttAuth against a local HTTPS endpoint on the registration path. The
 * handler stores each request body in a static field and replies with whatever status and body the
 * test last put into the other two fields. The test varies the reply and asserts which answers
 * yield the connect key and secret joined by a bar, and which yield an empty string or null.
 */
package com.sydalor.sps.remote;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.sydalor.sps.TestHome;
import com.sydalor.sps.stubs.DeviceKeys;
import com.sydalor.sps.utils.MqttUtils;
import com.sydalor.sps.utils.SpsUtils;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

/**
 * The registration at a Winpower server is answered by an HTTPS server on 127.0.0.6 (the test JVM
 * runs in its own network namespace).
 */
class MqttSetupTest {

    /**
     * Written on the server's handler thread and read by the test thread, hence volatile; holds
     * the last parsed request body.
     */
    static volatile JSONObject request;
    /**
     * Status and body of the next reply. The handler reads them at request time, so the test sets
     * them before each call.
     */
    static volatile int code;
    static volatile String answer;

    /**
     * The fixed uuid "ups-1" is what the registration request is expected to carry in its uuid
     * field.
     */
    static DeviceData device(int type, String address) {
        DeviceData data = new DeviceData();
        data.setType(type);
        data.setUuid("ups-1");
        data.setAddress(address);
        return data;
    }

    @Test
    void winpowerRegistrationSendsTheEncodedAccountAndTakesOnlyTheKeyIssuedToThisClient() throws Exception {
        TestHome.get();
        DeviceKeys keys = new DeviceKeys("127.0.0.6");
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.keyManagers().getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.6", 8443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/api/v1/register/registerMqttClient", exchange -> {
            request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Points this address's device properties at the local server, so MqttSetup sends its
        // registration there.
        DeviceDetector.getProperties("127.0.0.6").put("baseUrl", "https://127.0.0.6:8443");
        MqttSetup setup = new MqttSetup(device(1, "127.0.0.6:8883"));
        String data = "{\"data\":{\"clientId\":\"%s\",\"connectKey\":\"K\",\"connectSecret\":\"S\"}}";
        try {
            code = 200;
            answer = String.format(data, SpsUtils.getSpsClientId());
            // A 200 reply naming this client's id gives connectKey and connectSecret joined by
            // '|', here "K|S".
            assertThat(setup.getMqttAuth("wp", "pass")).isEqualTo("K|S");
            // User name and password are sent encoded, and MqttUtils.decodeStr must give back the
            // plain values.
            assertThat(MqttUtils.decodeStr(request.getString("username"))).isEqualTo("wp");
            assertThat(MqttUtils.decodeStr(request.getString("password"))).isEqualTo("pass");
            assertThat(request.getString("clientId")).isEqualTo(SpsUtils.getSpsClientId());
            assertThat(request.getString("uuid")).isEqualTo("ups-1");

            // Same status, but the key is issued to a different client id, so it is refused and
            // the result is empty.
            answer = String.format(data, "another");
            assertThat(setup.getMqttAuth("wp", "pass")).isEmpty();
            // The right client id with status 401 also yields empty.
            code = 401;
            answer = String.format(data, SpsUtils.getSpsClientId());
            assertThat(setup.getMqttAuth("wp", "pass")).isEmpty();
        } finally {
            server.stop(0);
        }
        // With the server stopped, the call for type 1 still returns empty rather than null.
        assertThat(setup.getMqttAuth("wp", "pass")).isEmpty();
    }

    @Test
    void aCardThatCannotBeReachedGivesNullAndOtherTypesEmpty() {
        // With an unreachable address, type 0 gives null while type 2 gives empty, so the two
        // types report failure differently.
        assertThat(new MqttSetup(device(0, "127.0.0.9:8883")).getMqttAuth("admin", "pass")).isNull();
        assertThat(new MqttSetup(device(2, "127.0.0.9:8883")).getMqttAuth("admin", "pass")).isEmpty();
    }
}
