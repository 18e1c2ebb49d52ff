/*
 * Connects to a Winpower server's MQTT broker with an account and password, and exchanges client
 * registration, UPS measurements, shutdown commands and setting changes. The constructor fixes
 * four topics in topics, paired by index with the ids in topicIds; getTopicId resolves incoming
 * topics against them, and parseData branches on the resulting id. connect closes the previous
 * client, decodes credentials from the device's auth value and connects; onConnected then
 * subscribes and, for a cluster device, fills clusterDevices with one entry per group member so
 * that measurements can be tracked per member. commit publishes this client's registration or
 * removal on the setting topic.
 */
package com.sydalor.sps.remote.connector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sydalor.sps.Constants;
import com.sydalor.sps.SPS;
import com.sydalor.sps.model.Device;
import com.sydalor.sps.model.ShutdownSettings;
import com.sydalor.sps.remote.DeviceData;
import com.sydalor.sps.remote.DeviceDetector;
import com.sydalor.sps.remote.MqttService;
import com.sydalor.sps.remote.MqttSetup;
import com.sydalor.sps.remote.ShutdownResponder;
import com.sydalor.sps.remote.UpsEvent;
import com.sydalor.sps.utils.MqttUtils;
import com.sydalor.sps.utils.NetUtils;
import com.sydalor.sps.utils.SpsUtils;
import com.sydalor.sps.web.form.WinpowerPush;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WinpowerConnector extends AbstractConnector {

  private static final Logger log = LoggerFactory.getLogger(WinpowerConnector.class);
  /**
   * Per-thread flag read by commit on unbind; when true, the removal message also carries the
   * power source id.
   */
  public final static ThreadLocal<Boolean> sameWinpower = new ThreadLocal<>();
  /**
   * Parallel to topics: index 0 is the setting topic that commit publishes to, 1 the main UPS
   * measures, 2 shutdown commands and 3 setting changes.
   */
  private final int[] topicIds = { T_SEND_SETTING, T_RECEIVE_MEASURE, T_RECEIVE_EVENT, T_RECEIVE_SETTING };
  private final String[] topics = { null, null, null, null };
  /**
   * Per-member data for a cluster, keyed by member uuid; filled in onConnected and emptied on each
   * reconnect and in onShutdown.
   */
  private final Map<String, DeviceData> clusterDevices;

  public WinpowerConnector(final MqttService mqttService, final MqttSetup mqttSetup) {
    super(mqttService, mqttSetup);
    topics[0] = "/api/1.0/client/setting/info";
    topics[1] = String.format("/api/1.0/ups/%s/sample/measures",
        mqttSetup.getDeviceData().getUuid());
    // The command and change topics are scoped to this client's id.
    topics[2] = String.format("/api/1.0/client/setting/%s/shutdownCmd", SpsUtils.getSpsClientId());
    topics[3] = String.format("/api/1.0/winpower/setting/%s/change", SpsUtils.getSpsClientId());

    clusterDevices = new HashMap<>();
  }

  @Override
  public boolean connect() {
    final DeviceData data = mqttSetup.getDeviceData();
    final Device device = mqttService.getDevice(data.getUuid());
    if (device == null) {
      return false;
    }
    // The old client is disconnected and closed here; close() only drops it, as it also runs on
    // the client's own callback thread, where a disconnect would block.
    super.close();
    final String mqttAuth = device.getMqttAuth();
    // The auth value must hold an account and a password separated by '|'; each token is decoded
    // by MqttUtils before use.
    if (!StringUtils.isBlank(mqttAuth) && StringUtils.contains(mqttAuth, "|")) {
      if (!super.isConnected()) {
        final String msg = String.format("Connect to broker: %s", getDeviceAddress(data));
        log.info(msg);

        final MqttConnectOptions options = new MqttConnectOptions();

        // Setup mqtt auth
        final String[] tokens = StringUtils.split(mqttAuth, "|");
        String account = null;
        String password = "";
        if (ArrayUtils.isEmpty(tokens) || StringUtils.isBlank(tokens[0])) {
          log.info(
              String.format("Connect to winpower \"%s\" aborted for no auth", getDeviceAddress(data)));
          return false;
        }

        // Decoding failures are only printed, which can leave account null or password empty for
        // the connect attempt.
        try {
          account = MqttUtils.decodeStr(tokens[0]);
          password = MqttUtils.decodeStr(tokens[1]);
        } catch (Exception ex) {
          ex.printStackTrace();
        }

        options.setUserName(account);
        options.setPassword(password.toCharArray());
        options.setConnectionTimeout(30);
        options.setKeepAliveInterval(60);
        options.setCleanSession(true);
        options.setHttpsHostnameVerificationEnabled(false);
        try {
          // SSL settings come from the broker properties held by mqttService.
          MqttUtils.setSSLOptions(options, mqttService.getMqttProperties());

          getMqttClient().connect(options);
          if (isConnected()) {
            log.info(
                String.format("Connect to winpower \"%s\" successfully", getDeviceAddress(data)));
            onConnected();

            return true;
          }
        } catch (Exception ex) {
          log.error(String.format("Connect to winpower \"%s\" failed, cause:%s",
              getDeviceAddress(data), ex.getMessage()));
          ex.printStackTrace();
        }
      }
      // Reached whenever an auth value containing '|' was present but the method has not returned
      // true.
      verifyTimeError();
    } else {
      log.info(String.format("Connect to winpower \"%s\" aborted for no auth", getDeviceAddress(data)));
    }
    return false;
  }

  @Override
  public void onConnected() {
    super.onConnected();
    try {
      // Subscribe topic
      final String[] array = new String[] {
          topics[1],
          topics[2],
          topics[3]
      };
      final int[] qos = new int[] {
          0,
          1,
          1 };
      getMqttClient().subscribe(array, qos);

      // Cleared before refilling so that members from an earlier connection do not linger.
      clusterDevices.clear();

      final DeviceData data = mqttSetup.getDeviceData();
      final Device device = mqttService.getDevice(data.getUuid());
      if (device.isCluster()) {
        final Map<String, String> groupDeviceData = DeviceDetector.getProperties(data.getUuid());

        if (groupDeviceData != null) {
          for (final Map.Entry<String, String> entry : groupDeviceData.entrySet()) {
            getMqttClient().subscribe(String.format("/api/1.0/ups/%s/sample/measures", entry.getKey()),
                0);

            final DeviceData item = new DeviceData();
            item.setUuid(entry.getKey());
            item.setState(CONNECTED);
            clusterDevices.put(entry.getKey(), item);
          }
        }
      }
    } catch (MqttException ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public void commit(final int action) {
    if (ShutdownResponder.isBusy()) {
      return;
    }
    final Map<String, Object> map = new LinkedHashMap<>();
    map.put("t_ms", System.currentTimeMillis());
    map.put("agentName", SpsUtils.getSpsClientId());
    map.put("descName",
        StringUtils.defaultIfBlank(mqttService.getMqttProperties().getProperty("hostAlias"),
            SpsUtils.getSpsAlias()));
    map.put("swVersion", "1.0.0");
    map.put("servicePort", SpsUtils.getServicePort());
    map.put("agentIP", NetUtils.getLocalIp());

    map.put("os", SpsUtils.getOSName());
    map.put("mac", SpsUtils.getMacAddress());
    try {
      // If the local host name cannot be resolved, the hostname field is left out.
      map.put("hostname", InetAddress.getLocalHost().getHostName());
    } catch (UnknownHostException ign) {
    }

    if (action != ACTION_UNBIND) {
      final Device device = mqttService.getDevice(mqttSetup.getDeviceData().getUuid());
      final ShutdownSettings settings = SpsUtils.getShutdownSettings();

      map.put("shutdownDelay", settings.getShutdownDelay());
      map.put("shutdownDuration", settings.getShutdownDuration());
      map.put("action", settings.getAction());
      map.put("powerSource", device.getSegment());

      if (device.getType() == Constants.DEVICE_WINPOWER) {
        map.put("powerSourceId", device.getUuid());
        if (device.isCluster()) {
          map.remove("powerSource");
        }
      }
    } else {
      final Boolean b = sameWinpower.get();
      if (b != null && b) {
        map.put("powerSourceId", mqttSetup.getDeviceData().getUuid());
      }
      map.put("deleteSps", "true");
    }

    final String content = JSON.toJSONString(map);
    String topic = null;
    try {
      final MqttMessage message = new MqttMessage(content.getBytes(StandardCharsets.UTF_8));
      message.setQos(1);

      topic = topics[0];
      if (SPS.isDebugEnabled()) {
        log.info("Publish topic: " + topic + ",content: " + content);
      }
      getMqttClient().publish(topic, message);
    } catch (Exception ex) {
      log.error("Failed to publish topic '" + topic + "', cause:" + ex.getMessage());
    }
  }

  @Override
  public void onShutdown(final Boolean stopping) {
    // Only drops cluster member state; the connection itself is left as it is.
    clusterDevices.clear();
  }

  @Override
  public void close() {
    // Clearing the callback before dropping the reference stops the dropped client from delivering
    // more messages to this connector.
    if (client != null) {
      client.setCallback(null);
      client = null;
    }
  }

  @Override
  protected int getTopicId(final String topic) {
    for (int i = 0; i < topics.length; i++) {
      if (topics[i].equals(topic)) {
        return topicIds[i];
      }
    }
    if (topic.indexOf("/sample/measures") > 0) {
      return T_RECEIVE_MEASURE;
    }
    return -1;
  }

  /**
   * Stores the mode and derives protection from it: modes below zero, 1, 2 and 14 mean no
   * protection. For example, mode 3 gives true and -1 gives false.
   */
  private void setDeviceData(final DeviceData item, final int mode) {
    item.setMode(mode);

    boolean hasProtection = true;
    if ((mode < 0) || (mode == 1) || (mode == 2) ||
        (mode == 14)) {
      hasProtection = false;
    }
    item.setHasProtection(hasProtection);
  }

  @Override
  protected Object parseData(final int topicId, final JSONObject json) {
    // A null payload returns null before the connection state is touched.
    if (json == null) {
      return null;
    }
    final DeviceData data = mqttSetup.getDeviceData();
    if (data.getState() != CONNECTED) {
      data.setState(CONNECTED);
    }
    if (T_RECEIVE_MEASURE == topicId) {
      final String uuid = json.getString("powerSourceId");
      final JSONObject params = json.getJSONObject("params");
      if (params != null) {
        final Device device = mqttService.getDevice(data.getUuid());
        // For a cluster, the message's powerSourceId selects the member, and uuids not in
        // clusterDevices are ignored. Status 4 counts as mode -1; otherwise upsMode is used. The
        // aggregate data gets mode 0 and has protection if any member has it; for example, members
        // with modes 1 and 3 give protection true.
        if (device.isCluster()) {
          final DeviceData item = clusterDevices.get(uuid);
          if (item != null) {
            int mode;
            if (params.getIntValue("status") == 4) {
              mode = -1;
            } else {
              mode = params.getIntValue("upsMode");
            }
            setDeviceData(item, mode);
          }

          data.setMode(0);
          data.setHasProtection(false);
          for (final DeviceData o : clusterDevices.values()) {
            if (o.isHasProtection()) {
              data.setHasProtection(true);
              break;
            }
          }
          return data;
        } else {
          // A single UPS fills in load and battery. With status 4 the mode becomes -1, load and
          // capacity show "-", and the sustain time is -1.
          final DeviceData.BatteryInfo battery = new DeviceData.BatteryInfo();

          int mode = params.getIntValue("upsMode");
          if (params.getIntValue("status") == 4) {
            mode = -1;
            data.setLoad("-");
            battery.setSustainTime(-1);
            battery.setCapacity("-");
          } else {
            double v = params.getDoubleValue("upsLoad");
            data.setLoad(MqttUtils.getPercent(v));

            battery.setSustainTime(params.getIntValue("batterySustainTime"));
            v = params.getDoubleValue("batteryCapacity");
            battery.setCapacity(MqttUtils.getPercent(v));
          }
          setDeviceData(data, mode);
          data.setBattery(battery);
          return data;
        }
      }
    } else if (T_RECEIVE_EVENT == topicId) {
      // Commands with the same state merge into one event that joins the reasons with commas and
      // keeps the shortest remaining time; two shutdown commands with 60 and 30 give one event
      // with 30. A missing or empty cmds array returns an empty list.
      final JSONArray events = json.getJSONArray("cmds");
      final List<UpsEvent> results = new ArrayList<>();
      // state -> position in results, used to merge commands with the same state
      final Map<String, Integer> mapToIndex = new HashMap<>();
      if (events != null && events.size() > 0) {
        for (int i = 0; i < events.size(); i++) {
          final JSONObject o = events.getJSONObject(i);
          final UpsEvent item = new UpsEvent();
          item.setState(o.getString("state"));
          item.setType(o.getString("type"));
          item.setReason(o.getString("reason"));
          item.setRemainTime(o.getIntValue("remainTime"));

          if (mapToIndex.containsKey(item.getState())) {
            final UpsEvent merged = results.get(mapToIndex.get(item.getState()));
            merged.setReason(merged.getReason() + "," + item.getReason());
            merged.setRemainTime(Math.min(merged.getRemainTime(), item.getRemainTime()));
          } else {
            results.add(item);
            mapToIndex.put(item.getState(), results.size() - 1);
          }
        }
      }
      return results;
    } else if (topicId == T_RECEIVE_SETTING) {
      // A change with isDelete true returns an empty WinpowerPush. Otherwise it carries a Winpower
      // device built from the message, keeping this connector's address and the current auth, plus
      // the object from SpsUtils.getShutdownSettings updated with the message's action, delay and
      // duration.
      final WinpowerPush result = new WinpowerPush();
      if (!json.getBooleanValue("isDelete")) {
        final Device item = new Device();
        item.setType(Constants.DEVICE_WINPOWER);
        item.setUuid(json.getString("powerSourceId"));
        item.setSegment(json.getIntValue("segment"));
        // Any non-blank cluster value marks the device as a cluster.
        item.setCluster(StringUtils.isNotBlank(json.getString("cluster")));
        item.setSn(json.getString("serialNumber"));
        item.setModel(json.getString("model"));
        item.setName(json.getString("alias"));
        item.setAddress(data.getAddress());

        final Device current = mqttService.getDevice(data.getUuid());
        if (current != null) {
          item.setMqttAuth(current.getMqttAuth());
        }
        result.setPowerSource(item);

        final ShutdownSettings settings = SpsUtils.getShutdownSettings();
        settings.setAction(json.getIntValue("action"));
        settings.setShutdownDelay(json.getIntValue("shutdownDelay"));
        settings.setShutdownDuration(json.getIntValue("shutdownDuration"));
        result.setShutdownSettings(settings);
      }
      return result;
    }

    // Other topic ids, and measures without params, return null.
    return null;
  }
}
