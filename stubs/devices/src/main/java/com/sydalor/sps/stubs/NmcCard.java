/*
 * Serves the card's HTTPS API and MQTT broker from one address, and both can be stopped and
 * started again; bindings, uploaded certificates and supplier ids are fields, so they survive a
 * stop and start but not a new object.
 */
package com.sydalor.sps.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

/**
 * Stands in for a UPS network card (NMC), written from what SPS sends to and expects from one
 * (DeviceDetector, MqttSetup, NmcApi, NmcConnector). On HTTPS port 443 of its address it answers
 * GET /etn/v1/comm (identification, time, its protection suppliers (output segments), the UPS
 * model, the MQTT broker's address and certificate) and takes client certificates on POST
 * /etn/v1/comm/certificates/mqtt/clients with Basic auth of its account. Its broker (TLS, port
 * 8883) admits only clients whose certificate was uploaded. It records what clients publish,
 * answers bind and unbind requests and keeps the group topic a client binds a segment with; on a
 * power event it publishes runtimeToShutdown on the bound groups, and measures every 10 s.
 */
public class NmcCard implements Devices.PowerDevice {

    public static final int MQTT_PORT = 8883;
    static final String PROTECTION = "mbdetnrs/2.0/protectionService/";
    static final Pattern BIND = Pattern.compile(Pattern.quote(PROTECTION) + "suppliers/([^/]+)/clients/(un)?bind\\?\\?/(.+)");

    private final String ip;
    private final String auth;
    public final String uuid = UUID.randomUUID().toString();
    /** Segment to supplier id */
    private final Map<Integer, String> suppliers = new TreeMap<>();
    /** Supplier id to the group topic of the client bound to it */
    private final Map<String, String> bindings = new ConcurrentHashMap<>();
    private final Set<X509Certificate> clients = ConcurrentHashMap.newKeySet();
    private final List<String[]> received = new CopyOnWriteArrayList<>();
    private final DeviceKeys keys;
    private HttpsServer https;
    private Broker broker;
    private ScheduledExecutorService timer;
    /** Seconds to shutdown while on battery, -1 on line */
    private volatile int runtime = -1;

    public NmcCard(String ip, String account, String password, int... segments) throws Exception {
        this.ip = ip;
        this.auth = "Basic " + Base64.getEncoder().encodeToString((account + ":" + password).getBytes(StandardCharsets.UTF_8));
        for (int segment : segments) {
            suppliers.put(segment, UUID.randomUUID().toString());
        }
        keys = new DeviceKeys(ip);
        start();
    }

    /** Starts (again, as after a restart of the card, which keeps its bindings and certificates). */
    @Override
    public synchronized void start() throws Exception {
        if (https != null) {
            return;
        }
        broker = new Broker(ip, MQTT_PORT, keys, new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (chain == null || chain.length == 0 || !clients.contains(chain[0])) {
                    throw new CertificateException("Client certificate was not uploaded");
                }
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("Not a client");
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }, null, this::onPublished);

        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.keyManagers().getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(ip, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/etn/v1/comm", this::onHttp);
        https.start();

        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "nmc-measures");
            t.setDaemon(true);
            return t;
        });
        // The first measures go out 10 s after start, then every 10 s until stop shuts the timer
        // down.
        timer.scheduleAtFixedRate(this::publishMeasures, 10, 10, TimeUnit.SECONDS);
        System.out.println("NMC " + uuid + " on https://" + ip + " and mqtts://" + ip + ":" + MQTT_PORT + ", segments " + suppliers.keySet());
    }

    private void onHttp(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            int code = 404;
            byte[] answer = new byte[0];
            if ("GET".equals(exchange.getRequestMethod()) && "/etn/v1/comm".equals(path)) {
                code = 200;
                answer = comm().toJSONString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            } else if ("POST".equals(exchange.getRequestMethod()) && "/etn/v1/comm/certificates/mqtt/clients".equals(path)) {
                code = 401;
                if (auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    code = 400;
                    String pem = JSON.parseObject(new String(body, StandardCharsets.UTF_8)).getString("certificate");
                    if (pem != null) {
                        clients.add((X509Certificate) CertificateFactory.getInstance("X.509")
                                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII))));
                        code = 200;
                    }
                }
            }
            System.out.println("https " + exchange.getRequestMethod() + " " + path + ": " + code);
            // -1 tells HttpExchange to send no body, as for the 401, 400 and 404 answers.
            exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private JSONObject comm() throws Exception {
        JSONArray services = new JSONArray();
        for (Map.Entry<Integer, String> entry : suppliers.entrySet()) {
            String name = entry.getKey() == 0 ? "Main output" : "Output group " + entry.getKey();
            services.add(json("type", "protectionsupplier", "name", name, "access-points", members(
                    json("entry-point", PROTECTION + "suppliers/" + entry.getValue()))));
        }
        services.add(json("device-type", "ups", "name", "UPS stand-in 1500"));
        return json("identification", json("name", "nmc-" + ip, "uuid", uuid, "serialNumber", "SN" + uuid.substring(0, 8),
                        "macAddress", "02:00:00:00:00:" + String.format("%02X", Integer.parseInt(ip.substring(ip.lastIndexOf('.') + 1))),
                        "location", "stand-in"),
                "time", json("utc", System.currentTimeMillis() / 1000),
                "services", json("members", services),
                "protocols", members(json("protocol", "mqtts", "host", "nmc-" + ip, "port", MQTT_PORT)),
                "certificates", members(json("server", keys.pem())));
    }

    private void onPublished(String clientId, String topic, String payload) {
        received.add(new String[] {topic, payload});
        System.out.println("< " + topic + " " + payload);
        Matcher matcher = BIND.matcher(topic);
        if (matcher.matches()) {
            String supplier = matcher.group(1);
            boolean unbind = matcher.group(2) != null;
            JSONObject request = JSON.parseObject(payload);
            // A supplier id that was not made at construction is answered with $err 1 and leaves
            // the bindings unchanged.
            int err = suppliers.containsValue(supplier) ? 0 : 1;
            if (err == 0 && unbind) {
                bindings.remove(supplier);
            } else if (err == 0) {
                bindings.put(supplier, request.getString("topic"));
            }
            broker.publish(PROTECTION + "suppliers/" + supplier + "/clients/" + (unbind ? "unbind" : "bind") + "?=/"
                    + matcher.group(3), json("$reqId", request.get("$reqId"), "$err", err).toJSONString());
        }
    }

    /** The segments that have a client bound. */
    public List<Integer> boundSegments() {
        List<Integer> segments = new ArrayList<>();
        for (Map.Entry<Integer, String> entry : suppliers.entrySet()) {
            if (bindings.containsKey(entry.getValue())) {
                segments.add(entry.getKey());
            }
        }
        return segments;
    }

    /** The payloads published by clients on topics ending with the given text, oldest first. */
    public List<String> received(String topicEnd) {
        List<String> payloads = new ArrayList<>();
        for (String[] item : received) {
            if (item[0].endsWith(topicEnd)) {
                payloads.add(item[1]);
            }
        }
        return payloads;
    }

    @Override
    public void powerFail(int seconds) {
        runtime = seconds;
        publishMeasures();
        toGroups("/actions/shutdown", json("runtimeToShutdown", seconds));
    }

    @Override
    public void powerRestore() {
        runtime = -1;
        publishMeasures();
        toGroups("/actions/shutdown", json("runtimeToShutdown", -1));
    }

    @Override
    public void pushSettings(int delay, int duration) {
        toGroups("/actions/updateSettings/shutdown", json("shutdownDelay", delay, "shutdownDuration", duration));
    }

    @Override
    public void publishMeasures() {
        boolean online = runtime < 0;
        // Load, capacity and runtime are fixed figures chosen only by whether runtime is -1 or
        // not, not measured values as a real card reports.
        broker.publish("mbdetnrs/2.0/powerDistributions/1/status", json("mode", online ? "on line" : "on battery").toJSONString());
        broker.publish("monitoringService/pdcData", json("UPS.PowerSummary.PercentLoad", 30,
                "UPS.PowerSummary.RunTimeToEmpty", online ? 3600 : runtime,
                "UPS.PowerSummary.RemainingCapacity", online ? 100 : 40).toJSONString());
    }

    private void toGroups(String action, JSONObject data) {
        for (String group : bindings.values()) {
            broker.publish(group + action, data.toJSONString());
        }
    }

    @Override
    public synchronized void stop() {
        if (https != null) {
            timer.shutdownNow();
            broker.stop();
            https.stop(0);
            https = null;
            System.out.println("NMC stopped");
        }
    }

    static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject(true);
        for (int i = 0; i < pairs.length; i += 2) {
            json.put((String) pairs[i], pairs[i + 1]);
        }
        return json;
    }

    private static JSONObject members(JSONObject... items) {
        JSONArray array = new JSONArray();
        for (JSONObject item : items) {
            array.add(item);
        }
        return json("members", array);
    }
}
