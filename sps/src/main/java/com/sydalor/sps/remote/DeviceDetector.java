/*
 * Discovers power devices on the network and turns each device's self-description into DeviceData
 * entries, using one strategy fixed at construction: an mDNS browse for MQTT services, a UDP probe
 * on three ports, or a direct HTTPS query. The mDNS and UDP paths hand the announced JSON to
 * parseAndContinue, which either builds one NMC entry from it or fetches a device list from the
 * announced endPoint. Every path records side data such as baseUrl, HTTP status, segments,
 * certificate and host alias in the static mProps map, keyed by IP. Cluster member lists go into
 * the same map, keyed by group uuid. For UDP, detect refreshes localIps before probing.
 */
package com.sydalor.sps.remote;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sydalor.sps.Constants;
import com.sydalor.sps.utils.HttpUtils;
import com.sydalor.sps.utils.JSONUtils;
import com.sydalor.sps.utils.MqttUtils;
import com.sydalor.sps.utils.NetUtils;
import com.sydalor.sps.utils.SpsUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceDetector {
    private static final Logger log = LoggerFactory.getLogger(DeviceDetector.class);

    @Deprecated
    public static final String BY_MDNS = "mdns";
    public static final String BY_UDP = "udp";
    public static final String BY_HTTP = "http";

    /**
     * Strategy key compared against the BY_ constants; any other value makes detect return null.
     */
    private final String by;
    /**
     * Set only by detect before a UDP probe; detectByUDP iterates it, so it must be filled before
     * that method runs.
     */
    private List<String> localIps;//本机所有有效的ip地址

    /**
     * Results of the one mDNS browse, keyed by the getAddress(address, false) form; once non-null,
     * detectByMdns answers from it without browsing again.
     */
    private Map<String, List<DeviceData>> lookup;
    /**
     * Static, so it is shared by every instance; keys are IP strings and also uuids of cluster
     * groups.
     */
    private static Map<String, Map<String, String>> mProps = new HashMap<>();

    public DeviceDetector(String by) {
        this.by = by;
    }

    /**
     * Any exception from the chosen strategy is swallowed, so null means failure, no reply, or an
     * unknown strategy.
     */
    public List<DeviceData> detect(String ip) {
        try {
            if (BY_MDNS.equals(by)) {
                return detectByMdns(ip);
            } else if (BY_HTTP.equals(by)) {
                return detectByHttp(ip);
            } else if (BY_UDP.equals(by)) {
                this.localIps = NetUtils.getLocalIps();
                return detectByUDP(ip);
            }
        } catch (Exception ignored) { }
        return null;
    }

    @Deprecated
    public static Map<String, List<DeviceData>> detectLocalNetwork() {
        DeviceDetector detector = new DeviceDetector(BY_MDNS);
        try {
            detector.detectByMdns(null);
        } catch (Exception e) {
            // ignore
        }
        return detector.lookup;
    }

    /**
     * Returns null when the IP was never recorded or the key is absent.
     */
    public static String getProperty(String ip, String key) {
        Map<String, String> map = mProps.get(ip);
        return map == null ? null : map.get(key);
    }

    /**
     * Creates and stores an empty map on first access, so callers can put into the returned live
     * map directly.
     */
    public static Map<String, String> getProperties(String ip) {
        Map<String, String> map = mProps.get(ip);
        if (map == null) {
            map = new HashMap<>();

            mProps.put(ip, map);
        }
        return map;
    }

    private List<DeviceData> detectByMdns(String ip) throws Exception {
        if (lookup != null) {
            return lookup.get(ip);
        }
        // Created before the browse starts so the listener below has a map to fill.
        lookup = new HashMap<>();

        ServiceListener listener = new ServiceListener() {
            @Override
            public void serviceAdded(ServiceEvent event) {
            }

            @Override
            public void serviceRemoved(ServiceEvent event) {
            }

            @Override
            public void serviceResolved(ServiceEvent event) {
                ServiceInfo info = event.getInfo();

                String name = info.getName();
                String address = MqttUtils.getMqttAddress(info);

                List<DeviceData> results = null;
                try {
                    if (StringUtils.containsIgnoreCase(name,"Winpower")) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("address", address);

                        String baseUrl = info.getPropertyString("endPoint");
                        map.put("endPoint", baseUrl);

                        // Keyed the same way parseAndContinue and the lookup map key this device.
                        getProperties(MqttUtils.getAddress(address, false)).put("baseUrl", baseUrl);

                        results = parseAndContinue(map,null);
                    } else if ("UPS".equalsIgnoreCase(info.getPropertyString("type"))) {
                        results = detectByHttp(MqttUtils.getAddress(address, false));
                    }
                } catch (Exception e) {
                    // ignore
                }
                if (results != null) {
                    lookup.put(MqttUtils.getAddress(address, false), results);
                }
            }
        };
        JmDNS jmDNS = JmDNS.create();
        jmDNS.addServiceListener("_mqtt._tcp.local.", listener);
        // Blocks the caller for a fixed six-second window; services that resolve later are not
        // seen.
        Thread.sleep(6000L);

        // The listener is removed and JmDNS closed before lookup is read, so no callback can add
        // entries afterwards.
        jmDNS.removeServiceListener("_mqtt._tcp.local.", listener);
        jmDNS.close();

        return lookup.get(ip);
    }

    private List<DeviceData> detectByUDP(String ip) throws Exception {
        // Each local IP is bound on an ephemeral port (0), and the probe goes to ports 6787, 6788
        // and 6789 in turn. The first reply carrying an address wins. Timeouts and parse errors
        // are caught and the loop moves on. With two local IPs, a silent target costs 6 attempts
        // of 2 s, about 12 s.
        for (String localIp: localIps) {
            SocketAddress localAddress = new InetSocketAddress(localIp, 0);
            InetAddress remoteAddress = InetAddress.getByName(ip);
            DatagramSocket socket = null;

            byte[] data = "{\"scanRequestFrom\":\"sps\"}".getBytes();
            for (int port : new int[]{6787, 6788, 6789}) {
                try {
                    // A fresh socket for each port, always closed in the finally block.
                    socket = new DatagramSocket(localAddress);

                    DatagramPacket packet = new DatagramPacket(data, data.length, remoteAddress, port);
                    socket.setSoTimeout(2000);
                    socket.send(packet);

                    // Replies longer than 1024 bytes are cut off; the truncated JSON then fails to
                    // parse, which is caught like a timeout.
                    byte[] buf = new byte[1024];
                    packet = new DatagramPacket(buf, buf.length);
                    socket.receive(packet);

                    InetAddress addr = packet.getAddress();
                    if (addr != null) {
                        if (packet.getLength() > 0) {
                            String content = new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8);
                            JSONObject root = JSON.parseObject(content);

                            String sAddress = JSONUtils.getString(root, "address");
                            if (sAddress != null) {
                                // Passes the probed ip as host, so IPs inside the reply are
                                // replaced by the address that actually answered.
                                return parseAndContinue(root,ip);
                            }
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    MqttUtils.closeQuietly(socket);
                }
            }
        }
        return null;
    }

    //把字符串里的第一个ip地址用host代替
    private String useHost(String str, String host) {
        if (str != null && host != null) {
            String style = "\\d+\\.\\d+\\.\\d+\\.\\d+";
            Pattern p = Pattern.compile(style);
            Matcher matcher = p.matcher(str);
            if(matcher.find()){
                str = matcher.replaceFirst(host);
            }
        }
        return str;
    }

    /**
     * Accepts either shape of announcement. If segments is present, it builds one NMC entry with
     * no network call. Otherwise it fetches the Winpower device list from endPoint. In both cases
     * it records baseUrl under the derived ip.
     */
    private List<DeviceData> parseAndContinue(Object node, String host) throws Exception {
        String segments = JSONUtils.getString(node, "segments");
        String address = useHost(MqttUtils.getAddress(JSONUtils.getString(node, "address"), true), host);
        String ip = useHost(MqttUtils.getAddress(address, false), host);
        if (segments != null) {
            // NMC devices are always addressed as https on the bare ip.
            String baseUrl = String.format("https://%s", ip);

            getProperties(ip).put("baseUrl", baseUrl);

            DeviceData item = new DeviceData();
            item.setType(Constants.DEVICE_NMC);
            item.setAddress(address);
            item.setName(MqttUtils.getAddress(address, false));
            item.setUuid(JSONUtils.getString(node, "uuid"));
            item.setSn(JSONUtils.getString(node, "serialNumber"));
            item.setMacAddress(JSONUtils.getString(node, "macAddress"));
            item.setLocation(JSONUtils.getString(node, "location"));
            item.setModel(JSONUtils.getString(node, "model"));
            item.setSegments(SpsUtils.getSegments(segments));
            return Collections.singletonList(item);
        }
        String baseUrl = useHost(JSONUtils.getString(node, "endPoint"), host);
        // Without segments, an endPoint is required; its absence is reported as an exception that
        // the callers swallow.
        if (baseUrl == null) {
            throw new Exception("Parameter endPoint is null");
        }
        String path = String.format("%s/api/v1/assetDevice/upslistForsps", baseUrl);
        Response response = null;
        try {
            Map<String, String> headers = new HashMap<>();
            // Recorded before the request, so the baseUrl remains even if the request fails.
            getProperties(ip).put("baseUrl", baseUrl);

            log.info("Send request:" + path);
            headers.put("Accept", "application/json");
            response = HttpUtils.get(path, headers);
            // A null or unsuccessful response falls through to return null, without setting the
            // http status.
            if (response != null && response.isSuccessful()) {
                ResponseBody body = response.body();
                String content = new String(body.bytes());

                JSONObject result = JSON.parseObject(content);
                JSONArray array = result.getJSONArray("data");
                List<DeviceData> results = new ArrayList<>();
                // A missing or empty data array still counts as success: an empty list is returned
                // and http is set to ok.
                if (array != null && array.size() > 0) {
                    for (int i = 0; i < array.size(); i++) {
                        result = array.getJSONObject(i);
                        DeviceData item = new DeviceData();

                        item.setType(Constants.DEVICE_WINPOWER);
                        item.setAddress(address);
                        item.setUuid(result.getString("id"));
                        item.setName(result.getString("alias"));
                        item.setModel(result.getString("model"));
                        item.setSegments(SpsUtils.getSegments(result.getString("segments")));
                        item.setSn(result.getString("serialNumber"));
                        item.setMacAddress(result.getString("macAddress"));
                        item.setLocation(result.getString("location"));
                        // A non-blank cluster name turns the entry into a group. Its members are
                        // stored as id -> "alias,model" under the group uuid, so
                        // getProperties(uuid) can list them. A non-clustered entry removes any
                        // earlier member map for that uuid.
                        item.setClusterName(StringUtils.trimToNull(result.getString("cluster")));
                        if (item.getClusterName() != null) {
                            item.setCluster(true);
                            item.setModel("Group");

                            JSONArray devices = result.getJSONArray("devices");
                            Map<String, String> groupDevices = new HashMap<>();
                            if (devices != null) {
                                for (int j = 0; j < devices.size(); j++) {
                                    JSONObject device = devices.getJSONObject(j);

                                    groupDevices.put(device.getString("id"),
                                            device.getString("alias") + "," + device.getString("model"));
                                }
                            }
                            mProps.put(item.getUuid(), groupDevices);
                        } else {
                            mProps.remove(item.getUuid());
                        }
                        // The time comes from the announcement, not from each listed device, so
                        // every item gets the same value. It is in milliseconds and is kept only
                        // when it is more than 60 s from the local clock: 90 s ahead is formatted,
                        // 30 s ahead leaves time null.
                        String time = StringUtils.trimToNull(JSONUtils.getString(node, "time"));
                        if (StringUtils.isNumeric(time)) {
                            long t = Long.valueOf(time);
                            if (Math.abs(t - System.currentTimeMillis()) > 60000L) {
                                item.setTime(DateFormatUtils.format(new Date(t), "yyyy-MM-dd HH:mm:ss"));
                            }
                        }
                        item.setHostname(StringUtils.trimToNull(JSONUtils.getString(node, "hostname")));
                        item.setBaseUrl(baseUrl);
                        results.add(item);
                    }
                }
                getProperties(ip).put("http", "ok");

                log.info("Get response: devices=" + results.size());
                return results;
            }
        }finally {
            if (response != null) {
                response.close();
            }
        }
        return null;
    }

    /**
     * Queries the device's /etn/v1/comm description. From it, the method builds one NMC entry from
     * identification, supplier segments, MQTT protocol and certificate sections, and records them
     * in mProps.
     */
    private List<DeviceData> detectByHttp(String ip) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");

        String url = String.format("https://%s/etn/v1/comm", ip);

        Response response = null;
        try {
            log.info("Send request:" + url);
            response = HttpUtils.get(url, headers);
            if (response != null && response.isSuccessful()) {
                ResponseBody body = response.body();
                String content = new String(body.bytes());
                JSONObject root = JSON.parseObject(content);
                DeviceData item = new DeviceData();

                JSONObject node;
                node = root.getJSONObject("identification");

                item.setType(Constants.DEVICE_NMC);
                item.setName(JSONUtils.getString(node, "name"));
                item.setUuid(JSONUtils.getString(node, "uuid"));
                item.setSn(JSONUtils.getString(node, "serialNumber"));
                item.setMacAddress(JSONUtils.getString(node, "macAddress"));
                item.setLocation(JSONUtils.getString(node, "location"));
                item.setModel("unknown");

                // Here the UTC time is in seconds, hence the multiplication by 1000 before the
                // same 60-second comparison.
                String time = JSONUtils.getString(root, "time", "utc");
                if (StringUtils.isNumeric(time)) {
                    long t = Long.valueOf(time) * 1000L;
                    if (Math.abs(t - System.currentTimeMillis()) > 60000L) {
                        item.setTime(DateFormatUtils.format(new Date(t), "yyyy-MM-dd HH:mm:ss"));
                    }
                }
                // A TreeMap keeps the segment labels sorted by key.
                Map<String, Object> segments = new TreeMap<>();
                JSONArray members = JSONUtils.getArray(root, "services", "members");
                // The first "1" or "2" in the supplier name becomes its segment label; e.g.
                // "Output 2" gives "2" and "Output 12" gives "1". A name with neither is labelled
                // "0". Repeated labels overwrite, so the last supplier wins.
                Pattern pattern = Pattern.compile("1|2");
                for (int i = 0; members != null && i < members.size(); i++) {
                    node = members.getJSONObject(i);
                    if ("protectionsupplier".equals(JSONUtils.getString(node, "type"))) {
                        JSONArray accessPoints = JSONUtils.getArray(node, "access-points", "members");
                        String supplierUUID = "";
                        if (accessPoints != null && accessPoints.size() > 0) {
                            for (int j = 0; j < accessPoints.size(); j++) {
                                // Takes the last path part of the first entry-point that starts
                                // with mbdetnrs; e.g. "mbdetnrs/1.0/x/abc" gives "abc". When no
                                // entry matches, the value stays an empty string.
                                String s = accessPoints.getJSONObject(j).getString("entry-point");
                                if (s.startsWith("mbdetnrs")) {
                                    supplierUUID = s.substring(s.lastIndexOf('/') + 1);
                                    break;
                                }
                            }
                        }
                        Matcher matcher = pattern.matcher(JSONUtils.getString(node, "name"));
                        if (matcher.find()) {
                            segments.put(matcher.group(), supplierUUID);
                        } else {
                            segments.put("0", supplierUUID);
                        }
                    } else if ("ups".equals(JSONUtils.getString(node, "device-type"))) {
                        item.setModel(JSONUtils.getString(node, "name"));
                    }
                }
                // The whole label-to-supplier map is stored as one JSON string under segments.
                getProperties(ip).put("segments", JSON.toJSONString(new JSONObject(segments)));

                // The TreeMap keys are already ordered, so the sort keeps them as they are; e.g.
                // labels 0 and 2 join to "0,2".
                List<String> values = new ArrayList<>(segments.keySet());
                Collections.sort(values);
                item.setSegments(SpsUtils.getSegments(StringUtils.join(values.iterator(), ",")));

                members = JSONUtils.getArray(root, "protocols", "members");
                for (int i = 0; members != null && i < members.size(); i++) {
                    node = members.getJSONObject(i);
                    // For each mqtts protocol, a non-blank host is saved as hostAlias, and a
                    // numeric port sets the address to ip:port. With several entries the last one
                    // wins; with no numeric port the address stays unset.
                    if ("mqtts".equals(JSONUtils.getString(node, "protocol"))) {
                        String v = JSONUtils.getString(node, "host");
                        if (StringUtils.isNotBlank(v)) {
                            getProperties(ip).put("hostAlias", v);
                        }
                        v = JSONUtils.getString(node, "port");
                        if (StringUtils.isNumeric(v)) {
                            item.setAddress(String.format("%s:%s", ip, v));
                        }
                    }
                }

                // Uses the server field of the first certificate only; with none listed, an empty
                // string is stored.
                members = JSONUtils.getArray(root, "certificates", "members");
                String certificate = "";
                if (members != null && members.size() > 0) {
                    certificate = JSONUtils.getString(members.getJSONObject(0), "server");
                }
                String v = String.format("https://%s", ip);

                getProperties(ip).put("baseUrl", v);
                getProperties(ip).put("certificate", certificate);

                getProperties(ip).put("http", "ok");
                item.setBaseUrl(v);

                return Collections.singletonList(item);
            } else {
                // A non-success response marks the device lost and returns null.
                getProperties(ip).put("http", "lost");
            }
        } catch (Exception e) {
            // Any exception is recorded as lost and rethrown; detect then swallows it and returns
            // null.
            getProperties(ip).put("http", "lost");

            throw e;
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return null;
    }
}
