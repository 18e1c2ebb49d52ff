/*
 * Runs a real DefaultNodeMonitor and talks to it over its local TCP socket in line-delimited JSON,
 * the way local clients do. Setup prepares the test home, data store, stat file and client id,
 * then starts the monitor and waits until a port is set. Each Peer connects, checks the greeting
 * line, and identifies itself with a connect message carrying name, pid and the client id as t.
 * The tests cover reconnection, what interact and console clients may do, the one-console rule,
 * warnings and script test results.
 */
package com.sydalor.sps.web.service.impl;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sydalor.sps.SpsHome;
import com.sydalor.sps.TestHome;
import com.sydalor.sps.data.DataDelegator;
import com.sydalor.sps.i18n.I18nFactory;
import com.sydalor.sps.utils.EventBus;
import com.sydalor.sps.utils.FileUtils;
import com.sydalor.sps.utils.MqttUtils;
import com.sydalor.sps.utils.SpsUtils;
import com.sydalor.sps.web.mvc.ApiAccessCounter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The service's side of the node monitor, spoken to over its socket as the local clients speak. */
class DefaultNodeMonitorTest {

    static final long PID = ProcessHandle.current().pid();
    static String id;
    static DefaultNodeMonitor monitor;

    @BeforeAll
    static void start() throws Exception {
        TestHome.get();
        DataDelegator.getDelegator();
        FileUtils.writeIntValues("sps.stat");
        id = SpsUtils.getSpsClientId();
        monitor = new DefaultNodeMonitor(new ApiAccessCounter());
        monitor.afterPropertiesSet();
        // The port appears only after startup has finished, so setup polls SpsHome.await with a
        // limit of 10 before any Peer connects.
        SpsHome.await(() -> SpsUtils.getMonitorPort() > 0, 10);
    }

    /** A client on the monitor's socket. */
    static class Peer implements AutoCloseable {
        final Socket socket = new Socket("127.0.0.1", SpsUtils.getMonitorPort());
        final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        /**
         * Autoflush on println sends each message as soon as it is written.
         */
        final PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);

        Peer() throws Exception {
            // A 10000 ms read timeout turns a missing answer into a failed test instead of a hang.
            socket.setSoTimeout(10000);
            assertThat(in.readLine()).isEqualTo("SPS 1.0.0 is in serve");
        }

        Peer connect(String name, long pid, String t) {
            send("connect", "t", t, "name", name, "pid", pid);
            return this;
        }

        /**
         * pairs must alternate string keys and their values.
         */
        void send(String type, Object... pairs) {
            JSONObject json = new JSONObject();
            json.put("type", type);
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
            out.println(json.toJSONString());
        }

        JSONObject read() throws Exception {
            return JSON.parseObject(in.readLine());
        }

        /** The answer to a request, or the heartbeat's answer when the request is ignored. */
        JSONObject ask(String type, Object... pairs) throws Exception {
            // A test heartbeat follows the request. If the first reply is not the heartbeat's, it
            // is the request's answer, and the heartbeat's reply must come next. Otherwise the
            // request got no answer. Both cases rely on replies arriving in request order.
            send(type, pairs);
            send("test");
            JSONObject answer = read();
            if (!"test".equals(answer.getString("type"))) {
                assertThat(read().getString("type")).isEqualTo("test");
            }
            return answer;
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }

    @Test
    void servesNewClientsAfterOthersWentAway() throws Exception {
        // Four clients connect and leave at once, and a fifth must still be served, answering test
        // with ok.
        for (int i = 0; i < 4; i++) {
            new Peer().connect("interact", PID, id).close();
        }
        try (Peer peer = new Peer()) {
            assertThat(peer.ask("test").getString("data")).isEqualTo("ok");
        }
    }

    @Test
    void interactMayChangeThePasswordByItsRuleAndTheWebPortToAFreeOne() throws Exception {
        // A client whose t is another id gets no answer to its password request.
        try (Peer stranger = new Peer().connect("interact", PID, "another-installation")) {
            assertThat(stranger.ask("password", "data", MqttUtils.encodeStr("Better2pass")).getString("type")).isEqualTo("test");
        }
        try (Peer interact = new Peer().connect("interact", PID, id)) {
            // interact's auth request goes unanswered, yet the password changes that follow are
            // accepted.
            assertThat(interact.ask("auth", "data", MqttUtils.encodeStr("Admin@123")).getString("type")).isEqualTo("test");
            // A password breaking the rule gets the localized tips as error. A valid one returns
            // data true and is confirmed through the data store. Admin@123 is then restored, which
            // the console test still logs in with.
            assertThat(interact.ask("password", "data", MqttUtils.encodeStr("weak")).getString("error"))
                    .isEqualTo(I18nFactory.getI18nProvider().getText("error.password.tips"));
            assertThat(interact.ask("password", "data", MqttUtils.encodeStr("Better2pass")).getBooleanValue("data")).isTrue();
            assertThat(DataDelegator.getDelegator().authenticate("admin", "Better2pass")).isTrue();
            assertThat(interact.ask("password", "data", MqttUtils.encodeStr("Admin@123")).getBooleanValue("data")).isTrue();

            // The monitor's own port and 0 are refused, while a free port is saved as the
            // serverPort setting.
            assertThat(interact.ask("port", "data", SpsUtils.getMonitorPort()).getString("error")).isEqualTo("Port is not available");
            assertThat(interact.ask("port", "data", 0).getString("error")).isEqualTo("Port is not available");
            assertThat(interact.ask("port", "data", 9555).getBooleanValue("data")).isTrue();
            assertThat(DataDelegator.getDelegator().getConfig("serverPort")).isEqualTo("9555");
        }
    }

    @Test
    void consoleChecksThePasswordKeepsItsPlaceAgainstASecondAndGetsWarnings() throws Exception {
        try (Peer console = new Peer().connect("console", PID, id)) {
            // On connect a console is first sent debug, lang and logo messages, in that order.
            assertThat(console.read().getString("type")).isEqualTo("debug");
            assertThat(console.read().getString("type")).isEqualTo("lang");
            assertThat(console.read().getString("type")).isEqualTo("logo");
            // A port request from a console goes unanswered.
            assertThat(console.ask("port", "data", 9556).getString("type")).isEqualTo("test");
            JSONObject refused = console.ask("auth", "data", MqttUtils.encodeStr("wrong"));
            assertThat(refused.getBooleanValue("data")).isFalse();
            assertThat(refused.getString("message")).isEqualTo("The password is incorrect");
            assertThat(console.ask("auth", "data", MqttUtils.encodeStr("Admin@123")).getBooleanValue("data")).isTrue();

            // A second console with another pid gets a forbidden error, and the first keeps
            // receiving messages afterwards.
            try (Peer second = new Peer().connect("console", 1, id)) {
                JSONObject error = second.read();
                assertThat(error.getString("type")).isEqualTo("error");
                assertThat(error.getBooleanValue("forbidden")).isTrue();
                assertThat(error.getString("message")).isEqualTo("Process console already exists");
            }
            Thread.sleep(500);
            JSONObject warning = new JSONObject();
            warning.put("title", "Power failure");
            warning.put("message", "Shutdown in 60 seconds");
            // A warning event on the EventBus reaches the console as type warning, with the event
            // object as data.
            EventBus.getInstance().fireEvent("warning", null, warning);
            JSONObject received = console.read();
            assertThat(received.getString("type")).isEqualTo("warning");
            assertThat(received.getJSONObject("data").getString("message")).isEqualTo("Shutdown in 60 seconds");
        }
    }

    @Test
    void eachScriptTestResultIsTheConsolesNextAnswer() throws Exception {
        try (Peer console = new Peer().connect("console", PID, id)) {
            // Skips the three messages sent to every console on connect.
            for (int i = 0; i < 3; i++) {
                console.read();
            }
            console.ask("script", "data", true, "msg", "first");
            assertThat(monitor.getScriptTestResult().get(10, TimeUnit.SECONDS).getString("msg")).isEqualTo("first");
            // Each call returns a future for the next result, so the second script message
            // completes this new future rather than the first one.
            Future<JSONObject> again = monitor.getScriptTestResult();
            Thread.sleep(500);
            console.ask("script", "data", true, "msg", "again");
            assertThat(again.get(10, TimeUnit.SECONDS).getString("msg")).isEqualTo("again");
        }
    }
}
