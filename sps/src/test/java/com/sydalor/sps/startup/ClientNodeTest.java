/*
 * Runs a real ClientNode against a loopback ServerSocket that the test answers line by line. The
 * port reaches the node through sps.stat, written with 0 and the port before start. The node
 * connects, reads the identification line and, if it accepts it, sends a connect line with its
 * name, client id and pid. Node records each handled message type and each connection change as
 * "up" or "down", so tests can assert the exact order of what the node saw. Accepts time out after
 * 15 seconds, so a node that never connects fails the test instead of hanging.
 */
package com.sydalor.sps.startup;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sydalor.sps.SpsHome;
import com.sydalor.sps.TestHome;
import com.sydalor.sps.utils.FileUtils;
import com.sydalor.sps.utils.SpsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A client node against a monitor port the test serves, line by line as the service does. */
class ClientNodeTest {

    /** Records what reaches the node: handled types and state changes. */
    static class Node extends ClientNode {
        /**
         * Filled by the node's callbacks while the test reads it, hence copy-on-write.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        Node() {
            // "interact" is the name the connect line must carry.
            super("interact");
        }

        @Override
        public void handle(String type, JSONObject json) {
            events.add(type);
        }

        @Override
        protected void onStateChange() {
            // Called on each connection change, when isConnected already reflects the new state.
            events.add(isConnected() ? "up" : "down");
        }
    }

    ServerSocket server;
    Node node = new Node();

    @BeforeEach
    void serve() throws Exception {
        new File(TestHome.get(), "var").mkdirs();
        // Port 0 picks a free port, bound to the loopback address only, with a backlog of 5.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        server.setSoTimeout(15000);
        // Written before node.start so that the node finds the port.
        FileUtils.writeIntValues("sps.stat", 0, server.getLocalPort());
        node.start();
    }

    @AfterEach
    void close() throws Exception {
        node.stop();
        server.close();
    }

    /** Accepts the node, identifies as the service with the given line and returns the node's first line. */
    static JSONObject accept(Socket socket, String identification) throws Exception {
        // A read timeout makes a missing line fail after 10 seconds.
        socket.setSoTimeout(10000);
        PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        out.println(identification);
        // Gives null when the node closes without writing, as after a refused identification.
        String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        return line == null ? null : JSON.parseObject(line);
    }

    @Test
    void connectsOnlyToTheServiceAndIntroducesItself() throws Exception {
        try (Socket socket = server.accept()) {
            // A 0.9 identification is refused: the node closes without a connect line and records
            // no state change.
            assertThat(accept(socket, "SPS 0.9 is in serve")).isNull();
        }
        assertThat(node.events).isEmpty();
        try (Socket socket = server.accept()) {
            // A 1.0.0 identification is accepted, and "up" is recorded by the time the connect
            // line is read.
            JSONObject connect = accept(socket, "SPS 1.0.0 is in serve");
            assertThat(connect.getString("type")).isEqualTo("connect");
            assertThat(connect.getString("name")).isEqualTo("interact");
            assertThat(connect.getString("t")).isEqualTo(SpsUtils.getSpsClientId());
            assertThat(connect.getLongValue("pid")).isEqualTo(ProcessHandle.current().pid());
            assertThat(node.events).containsExactly("up");
        }
        // Closing the socket makes the node record "down".
        SpsHome.await(() -> node.events.contains("down"), 5);
    }

    @Test
    void dropsAServiceThatLeavesHeartbeatsUnansweredAndConnectsAgain() throws Exception {
        try (Socket socket = server.accept()) {
            accept(socket, "SPS 1.0.0 is in serve");
            // The first socket gets no answers, so the node drops it and connects again; by the
            // time that second connection is accepted, "down" has been recorded.
            server.accept().close();
            assertThat(node.events).containsExactly("up", "down");
        }
    }

    @Test
    void answersReachTheCallbackOfTheirTypeAndAnsweredHeartbeatsKeepTheConnection() throws Exception {
        try (Socket socket = server.accept()) {
            accept(socket, "SPS 1.0.0 is in serve");
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            List<Object> done = new CopyOnWriteArrayList<>();
            // Sends a port request carrying 9444, with a callback that collects the answer's data.
            node.send("port", done::add, "data", 9444);
            boolean asked = false;
            // For 6 seconds every heartbeat of type test is answered, so the connection has to
            // stay up throughout.
            long end = System.currentTimeMillis() + 6000;
            while (System.currentTimeMillis() < end) {
                JSONObject json = JSON.parseObject(in.readLine());
                if ("test".equals(json.getString("type"))) {
                    out.println("{\"type\":\"test\",\"data\":\"ok\"}");
                    // answered after a heartbeat went out meanwhile, as a slower answer is
                    if (asked) {
                        // These answers go out only after a later heartbeat reply, so they arrive
                        // out of step with the port request.
                        out.println("{\"type\":\"password\",\"data\":false}");
                        out.println("{\"type\":\"port\",\"data\":true}");
                        asked = false;
                    }
                } else if ("port".equals(json.getString("type"))) {
                    assertThat(json.getIntValue("data")).isEqualTo(9444);
                    asked = true;
                }
            }
            // The callback got true exactly once, handle saw password and port, and no "down" was
            // recorded.
            assertThat(done).containsExactly(true);
            assertThat(node.events).containsExactly("up", "password", "port");
        }
    }
}
