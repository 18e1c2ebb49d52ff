package com.sydalor.sps.stubs;

import static com.sydalor.sps.stubs.NmcCard.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Stands in for a Winpower power-management server, written from what SPS sends to and expects
 * from one (DeviceDetector, MqttSetup, WinpowerConnector, the Winpower branches of the MQTT
 * service, SetupController's winpower/push and UdpDiscoverService). UDP port 6788 of its address
 * answers {"scanRequestFrom":"sps"} with its broker address and HTTPS endPoint (port 8443), which
 * serves GET /api/v1/assetDevice/upslistForsps (a UPS and a group of two) and POST
 * /api/v1/register/registerMqttClient: for its account it issues a key and secret to the client
 * id. Account, key and secret travel in SPS's own encoding (MqttUtils.encodeStr/decodeStr, taken
 * from SPS's classes on the class path). Its broker (TLS, port 8883) requires a client
 * certificate and admits a client only with the key and secret issued to its id. It records what
 * clients publish on /api/1.0/client/setting/info, publishes measures every 10 s, shutdown cmds
 * and setting changes to the bound clients, and finds an SPS by UDP and pushes itself to it as
 * its power source.
 */
public class WinpowerServer implements Devices.PowerDevice {

    public static final int UDP_PORT = 6788;
    public static final int HTTPS_PORT = 8443;
    public static final int MQTT_PORT = 8883;
    static final String INFO = "/api/1.0/client/setting/info";

    private final String ip;
    private final String account;
    private final String password;
    public final String ups = UUID.randomUUID().toString();
    public final String group = UUID.randomUUID().toString();
    public final List<String> members = Arrays.asList(UUID.randomUUID().toString(), UUID.randomUUID().toString());
    /** The ids the server lists */
    private final List<String> listed = new CopyOnWriteArrayList<>(Arrays.asList(ups, group));
    /** Client id to the key and secret issued to it */
    private final Map<String, String[]> issued = new ConcurrentHashMap<>();
    /** Client id to the power source id it published */
    private final Map<String, String> bound = new ConcurrentHashMap<>();
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();
    /** The certificate the last client presented to the broker */
    public volatile X509Certificate clientCertificate;
    private final DeviceKeys keys;
    private HttpsServer https;
    private DatagramSocket udp;
    private Broker broker;
    private ScheduledExecutorService timer;
    /** Seconds to shutdown while on battery, -1 on line */
    private volatile int runtime = -1;

    public WinpowerServer(String ip, String account, String password) throws Exception {
        this.ip = ip;
        this.account = account;
        this.password = password;
        keys = new DeviceKeys(ip);
        start();
    }

    @Override
    public synchronized void start() throws Exception {
        if (https != null) {
            return;
        }
        broker = new Broker(ip, MQTT_PORT, keys, new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (chain == null || chain.length == 0) {
                    throw new CertificateException("No client certificate");
                }
                clientCertificate = chain[0];
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("Not a client");
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }, (clientId, username, password) -> {
            String[] pair = issued.get(clientId);
            return pair != null && pair[0].equals(username) && password != null
                    && pair[1].equals(new String(password, StandardCharsets.UTF_8));
        }, this::onPublished);

        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.keyManagers().getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(ip, HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/api/v1/", this::onHttp);
        https.start();

        udp = new DatagramSocket(new InetSocketAddress(ip, UDP_PORT));
        DatagramSocket socket = udp;
        Thread thread = new Thread(() -> {
            byte[] buf = new byte[1024];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    socket.receive(packet);
                    String request = new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8);
                    System.out.println("udp " + request);
                    if ("sps".equals(JSON.parseObject(request).getString("scanRequestFrom"))) {
                        byte[] answer = json("address", ip + ":" + MQTT_PORT, "endPoint", "https://" + ip + ":" + HTTPS_PORT,
                                "hostname", "winpower-" + ip, "time", String.valueOf(System.currentTimeMillis()))
                                .toJSONString().getBytes(StandardCharsets.UTF_8);
                        socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                    }
                } catch (Exception e) {
                    if (!socket.isClosed()) {
                        e.printStackTrace();
                    }
                }
            }
        }, "winpower-udp");
        thread.setDaemon(true);
        thread.start();

        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "winpower-measures");
            t.setDaemon(true);
            return t;
        });
        timer.scheduleAtFixedRate(this::publishMeasures, 10, 10, TimeUnit.SECONDS);
        System.out.println("Winpower on udp " + ip + ":" + UDP_PORT + ", https://" + ip + ":" + HTTPS_PORT + " and mqtts://"
                + ip + ":" + MQTT_PORT + ", UPS " + ups + ", group " + group + " of " + members);
    }

    private void onHttp(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            int code = 404;
            JSONObject answer = json("code", 404, "msg", "Not found");
            if ("GET".equals(exchange.getRequestMethod()) && "/api/v1/assetDevice/upslistForsps".equals(path)) {
                code = 200;
                answer = json("code", 200, "data", upslist());
            } else if ("POST".equals(exchange.getRequestMethod()) && "/api/v1/register/registerMqttClient".equals(path)) {
                JSONObject request = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
                code = 401;
                answer = json("code", 401, "msg", "Wrong account");
                if (encode(account).equals(request.getString("username")) && encode(password).equals(request.getString("password"))) {
                    code = 200;
                    answer = json("code", 200, "data", register(request.getString("clientId")));
                }
            }
            System.out.println("https " + exchange.getRequestMethod() + " " + path + ": " + code);
            byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private JSONArray upslist() {
        JSONArray list = new JSONArray();
        if (listed.contains(ups)) {
            list.add(item(ups, 0));
        }
        if (listed.contains(group)) {
            JSONArray devices = new JSONArray();
            for (int i = 0; i < members.size(); i++) {
                devices.add(json("id", members.get(i), "alias", "Member " + (i + 1), "model", "UPS stand-in 3000"));
            }
            list.add(item(group, 1).fluentPut("cluster", "Group 1").fluentPut("devices", devices));
        }
        return list;
    }

    private JSONObject item(String id, int n) {
        return json("id", id, "alias", n == 0 ? "UPS 1" : "Group 1", "model", "UPS stand-in 3000", "segments", "0,1",
                "serialNumber", "SN" + id.substring(0, 8), "macAddress", "02:00:00:00:01:0" + n, "location", "stand-in");
    }

    /** Issues a new key and secret to the client id and returns them as registration data. */
    public JSONObject register(String clientId) {
        String[] pair = {UUID.randomUUID().toString(), UUID.randomUUID().toString()};
        issued.put(clientId, pair);
        return json("clientId", clientId, "connectKey", encode(pair[0]), "connectSecret", encode(pair[1]));
    }

    /** The key and secret issued to the client id, encoded as they travel, joined by '|'. */
    public String issued(String clientId) {
        String[] pair = issued.get(clientId);
        return pair == null ? null : encode(pair[0]) + "|" + encode(pair[1]);
    }

    private void onPublished(String clientId, String topic, String payload) {
        System.out.println("< " + clientId + " " + topic + " " + payload);
        if (INFO.equals(topic)) {
            JSONObject info = JSON.parseObject(payload);
            received.add(info);
            if (info.containsKey("deleteSps") && info.getString("powerSourceId") != null) {
                bound.remove(clientId, info.getString("powerSourceId"));
            } else if (info.containsKey("deleteSps")) {
                bound.remove(clientId);
            } else if (info.getString("powerSourceId") != null) {
                bound.put(clientId, info.getString("powerSourceId"));
            }
        }
    }

    /** What clients published on /api/1.0/client/setting/info, oldest first. */
    public List<JSONObject> received() {
        return new ArrayList<>(received);
    }

    /** Client id to the power source id it is bound to. */
    public Map<String, String> bound() {
        return bound;
    }

    /** The server stops listing the UPS or group. */
    public void unlist(String id) {
        listed.remove(id);
    }

    @Override
    public void powerFail(int seconds) {
        runtime = seconds;
        publishMeasures();
        cmd("shutdown", null, seconds);
    }

    @Override
    public void powerRestore() {
        runtime = -1;
        publishMeasures();
        cmd("cancel", null, 0);
    }

    /** A warning cmd with a reason code, such as CommunicationLost. */
    public void warn(String reason) {
        cmd("warning", reason, 0);
    }

    private void cmd(String state, String reason, int remainTime) {
        JSONArray cmds = new JSONArray();
        cmds.add(json("state", state, "type", "event", "reason", reason, "remainTime", remainTime));
        for (String clientId : bound.keySet()) {
            broker.publish("/api/1.0/client/setting/" + clientId + "/shutdownCmd", json("cmds", cmds).toJSONString());
        }
    }

    /** New shutdown settings for the bound clients, on their power source. */
    @Override
    public void pushSettings(int delay, int duration) {
        for (Map.Entry<String, String> entry : bound.entrySet()) {
            change(entry.getKey(), entry.getValue(), delay, duration);
        }
    }

    /** Sets the client's power source and shutdown settings; a null id removes its power source. */
    public void change(String clientId, String id, int delay, int duration) {
        JSONObject change = json("isDelete", true);
        if (id == null) {
            bound.remove(clientId);
        } else {
            change = json("powerSourceId", id, "segment", 0, "cluster", group.equals(id) ? "Group 1" : "",
                    "serialNumber", "SN" + id.substring(0, 8), "model", "UPS stand-in 3000", "alias", group.equals(id) ? "Group 1" : "UPS 1",
                    "action", 1, "shutdownDelay", delay, "shutdownDuration", duration);
        }
        broker.publish("/api/1.0/winpower/setting/" + clientId + "/change", change.toJSONString());
    }

    @Override
    public void publishMeasures() {
        List<String> ids = new ArrayList<>(members);
        ids.add(ups);
        for (String id : ids) {
            broker.publish("/api/1.0/ups/" + id + "/sample/measures", json("powerSourceId", id, "params",
                    json("status", 1, "upsMode", runtime < 0 ? 3 : 4, "upsLoad", 30, "batteryCapacity", runtime < 0 ? 100 : 40,
                            "batterySustainTime", runtime < 0 ? 3600 : runtime)).toJSONString());
        }
    }

    /** Asks the SPS at the address for its attributes by UDP, from this server's address. */
    public JSONObject discover(String spsIp, boolean start) throws Exception {
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(ip, 0))) {
            byte[] request = json("scanRequestFrom", "Winpower", "start", start).toJSONString().getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(spsIp), 6787));
            socket.setSoTimeout(5000);
            byte[] buf = new byte[2048];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            socket.receive(packet);
            return JSON.parseObject(new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8));
        }
    }

    /** The push body that binds the SPS to the UPS or group with the settings. */
    public JSONObject pushBody(String clientId, String id, int delay, int duration) {
        register(clientId);
        JSONObject source = json("uuid", id, "name", group.equals(id) ? "Group 1" : "UPS 1", "model", "UPS stand-in 3000",
                "sn", "SN" + id.substring(0, 8), "address", ip + ":" + MQTT_PORT, "segment", 0, "cluster", group.equals(id),
                "mqttAuth", issued(clientId));
        return json("powerSource", source, "shutdownSettings", json("action", 1, "shutdownDelay", delay, "shutdownDuration", duration));
    }

    /** Finds the SPS by UDP, logs in with its account and pushes the body; returns its answer. */
    public JSONObject push(String spsIp, String spsAccount, String spsPassword, JSONObject body) throws Exception {
        JSONObject sps = discover(spsIp, false);
        JSONObject login = request(sps.getString("baseUrl") + sps.getString("loginPath"), null,
                json("account", spsAccount, "password", spsPassword));
        String token = login.getJSONObject("data").getString("token");
        return request(sps.getString("baseUrl") + sps.getString("pushPath"), token, body);
    }

    /** A JSON POST over HTTPS from this server's address (as SPS sees the pushing server's address). */
    private JSONObject request(String url, String token, JSONObject body) throws Exception {
        URI uri = URI.create(url);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            public void checkServerTrusted(X509Certificate[] chain, String authType) {}
            public X509Certificate[] getAcceptedIssuers() {return new X509Certificate[0];}
        }}, null);
        byte[] content = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        try (java.net.Socket socket = context.getSocketFactory().createSocket(InetAddress.getByName(uri.getHost()), uri.getPort(),
                InetAddress.getByName(ip), 0)) {
            OutputStream out = socket.getOutputStream();
            out.write(("POST " + uri.getPath() + " HTTP/1.0\r\nHost: " + uri.getHost() + "\r\nContent-Type: application/json\r\n"
                    + (token == null ? "" : "Authorization: Bearer " + token + "\r\n")
                    + "Content-Length: " + content.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.flush();
            InputStream in = socket.getInputStream();
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            answer = answer.substring(answer.indexOf("\r\n\r\n") + 4);
            System.out.println("post " + url + ": " + answer);
            return JSON.parseObject(answer);
        }
    }

    /** SPS's own encoding of account, key and secret (MqttUtils.encodeStr from SPS's classes). */
    static String encode(String text) {
        try {
            return (String) MethodHandles.publicLookup().findStatic(Class.forName("com.sydalor.sps.utils.MqttUtils"), "encodeStr",
                    MethodType.methodType(String.class, String.class)).invoke(text);
        } catch (Throwable e) {
            throw new IllegalStateException("SPS's MqttUtils is needed on the class path", e);
        }
    }

    @Override
    public synchronized void stop() {
        if (https != null) {
            timer.shutdownNow();
            broker.stop();
            https.stop(0);
            udp.close();
            https = null;
            System.out.println("Winpower stopped");
        }
    }
}
