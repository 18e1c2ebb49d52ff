/*
 * Connects the SPS client to a network management card's MQTT broker over mutual TLS and turns its
 * messages into device data, UPS events and shutdown settings. connect uploads the auth value
 * through NmcApi, builds a one-entry trust store from the certificate DeviceDetector holds for the
 * card's address, and records the device's segment on success. currentSegment is the segment the
 * connector is bound to; commit and onShutdown use it to unbind and drop subscriptions before
 * rebinding to a new segment. getTopicId maps incoming topics to ids that parseData branches on,
 * and lastWorkMode carries the previous output quality between summary messages so that returning
 * power can become a cancel event.
 */
package com.sydalor.sps.remote.connector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sydalor.sps.model.Device;
import com.sydalor.sps.model.ShutdownSettings;
import com.sydalor.sps.remote.DeviceData;
import com.sydalor.sps.remote.DeviceDetector;
import com.sydalor.sps.remote.MqttService;
import com.sydalor.sps.remote.MqttSetup;
import com.sydalor.sps.remote.ShutdownResponder;
import com.sydalor.sps.remote.UpsEvent;
import com.sydalor.sps.utils.CertUtils;
import com.sydalor.sps.utils.MqttUtils;
import com.sydalor.sps.utils.SpsUtils;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NmcConnector extends AbstractConnector {

  private static final Logger log = LoggerFactory.getLogger(NmcConnector.class);

  /**
   * Set on a successful connect and after a segment change in commit; compared with the device's
   * configured segment to choose between a settings update and a rebind.
   */
  private int currentSegment = 0;
  /**
   * Previous "quality" value from a summary message without runtimeToShutdown; null until the
   * first such message, so the first reading never raises a cancel.
   */
  private String lastWorkMode = null;

  public NmcConnector(final MqttService mqttService, final MqttSetup mqttSetup) {
    super(mqttService, mqttSetup);
  }

  @Override
  public boolean connect() {
    final Device device = mqttService.getDevice(mqttSetup.getDeviceData().getUuid());
    // Without an auth value there is nothing to upload, so no connection is tried.
    if (device == null || StringUtils.isBlank(device.getMqttAuth())) {
      return false;
    }
    final String msg = String.format("Connect to broker: %s", device.getAddress());
    log.info(msg);

    final String ip = MqttUtils.getAddress(device.getAddress(), false);

    try {
      // A failed upload is only printed; the TLS connect below is still attempted.
      NmcApi.uploadCertificate(ip, device.getMqttAuth());
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    try {
      final KeyStore caKs = KeyStore.getInstance(KeyStore.getDefaultType());
      // Loading with a null stream and password initialises an empty store, which must happen
      // before any entry can be set.
      caKs.load(null, null); // KeyStore is now blank.

      final String hostAlias = DeviceDetector.getProperty(ip, "hostAlias");
      final String certificate = DeviceDetector.getProperty(ip, "certificate");

      final Certificate cert = CertificateFactory.getInstance("X.509")
          .generateCertificate(new ByteArrayInputStream(certificate.getBytes()));
      // The card's certificate, stored under its host alias, is the only entry in the trust store.
      caKs.setCertificateEntry(hostAlias, cert);

      // Create a TrustManager that trusts the CAs in our KeyStore.
      final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(caKs);

      // Create and configure a SSLContext to use client certificate.
      final SSLContext context = SSLContext.getInstance("TLSv1.2");
      context.init(CertUtils.getKeyManagers(), tmf.getTrustManagers(), null);

      // Create MQTT connect options
      final MqttConnectOptions options = new MqttConnectOptions();
      options.setSocketFactory(context.getSocketFactory());
      options.setCleanSession(true);
      options.setHttpsHostnameVerificationEnabled(false);
      options.setConnectionTimeout(30);
      options.setKeepAliveInterval(60);
      // The last-will message goes on the options before connect, since MQTT will settings only
      // take effect at connect time.
      NmcApi.setMqttWill(options);

      getMqttClient().connect(options);
      if (isConnected()) {
        // currentSegment is recorded only when connect really left the client connected, and
        // before onConnected runs.
        currentSegment = device.getSegment();
        onConnected();
        return true;
      }
    } catch (MqttSecurityException ex) {
      ex.printStackTrace();
    } catch (MqttException ex) {
      ex.printStackTrace();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    // Reached on every path that has not returned true, including a connect that returned without
    // being connected.
    verifyTimeError();

    return false;
  }

  @Override
  public void onShutdown(final Boolean stopping) {
    try {
      NmcApi.submitSPSStatus(getMqttClient(), currentSegment, stopping);
      if (stopping != null) {
        final Device device = mqttService.getDevice(mqttSetup.getDeviceData().getUuid());
        NmcApi.undoSubscriptions(getMqttClient(), device, currentSegment);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public void commit(final int action) {
    if (ShutdownResponder.isBusy()) {
      return;
    }
    final Device device = mqttService.getDevice(mqttSetup.getDeviceData().getUuid());
    try {
      if (action == ACTION_UPDATE) {
        if (device.getSegment() == currentSegment) {
          NmcApi.setShutdownSettings(getMqttClient(), device);
        } else {
          // unbind from last N (segment) and re-bind to new N
          NmcApi.unbindPowerSource(getMqttClient(), device, currentSegment);
          NmcApi.undoSubscriptions(getMqttClient(), device, currentSegment);

          NmcApi.bindPowerSource(getMqttClient(), device, device.getSegment());
          NmcApi.submitSubscriptions(getMqttClient(), device, device.getSegment());

          // Updated only after all four calls succeed, so an exception leaves the old segment
          // recorded.
          currentSegment = device.getSegment();
        }
      } else if (action == ACTION_UNBIND) {
        NmcApi.unbindPowerSource(getMqttClient(), device, device.getSegment());
        NmcApi.unregisterPowerSource(getMqttClient(), device.getSegment());
        NmcApi.undoSubscriptions(getMqttClient(), device, device.getSegment());
      } else {
        NmcApi.registerPowerSource(getMqttClient(), device);
        NmcApi.submitSubscriptions(getMqttClient(), device, device.getSegment());
      }
    } catch (Exception ex) {
      log.error("Failed to communicate with remote NMC, cause:" + ex.getMessage());
      ex.printStackTrace();
    }
  }

  @Override
  protected String getDebugMessage(final String topic, final String message) {
    final int topicId = getTopicId(topic);
    if (T_RECEIVE_MEASURE == topicId) {
      return "";
    }
    if (StringUtils.endsWith(topic, "/summary")) {
      final int i = message.indexOf("\"quality\":");
      if (i > 0) {
        int j = message.indexOf(",", i);
        if (j < 0) {
          j = message.lastIndexOf('}');
        }
        final StringBuilder bf = new StringBuilder(30);
        bf.append('{').append(message.subSequence(i, j)).append('}');
        return bf.toString();
      }
    }
    return message;
  }

  @Override
  protected int getTopicId(final String topic) {
    if (StringUtils.endsWith(topic, "s/shutdown") || StringUtils.endsWith(topic, "/summary")) {
      if (topic.endsWith("updateSettings/shutdown")) {
        return T_RECEIVE_SETTING;
      }
      return T_RECEIVE_EVENT;
    }
    if ("mbdetnrs/2.0/powerDistributions/1/status".equals(topic)
        || "monitoringService/pdcData".equals(topic)) {
      return T_RECEIVE_MEASURE;
    }

    if (topic.indexOf("?=/") > 0) {
      if (topic.indexOf("/unbind") > 0) {
        return T_RECEIVE_SETTING;
      }
      return 99;
    }

    if ("mbdetnrs/2.0/powerService/suppliers".equals(topic)) {
      return 90;
    }
    return -1;
  }

  @Override
  protected Object parseData(final int topicId, final JSONObject json) {
    final DeviceData data = mqttSetup.getDeviceData();
    Object result = null;
    if (data.getState() != CONNECTED) {
      data.setState(CONNECTED);
    }
    if (T_RECEIVE_MEASURE == topicId) {
      NmcApi.onUpsDataReceived(json, data);
      // Protection holds only while connected and while the mode is neither 1 nor 2.
      if (isConnected() && data.getMode() != 1 && data.getMode() != 2) {
        data.setHasProtection(true);
      } else {
        data.setHasProtection(false);
      }
      result = data;
      log.info(data.getAddress() + ",mode:" + data.getMode() + ",protection:"
          + data.isHasProtection());
    } else if (T_RECEIVE_EVENT == topicId) {
      if (json.containsKey("runtimeToShutdown")) {
        final UpsEvent event = NmcApi.onUpsEventReceived(json);

        // A cancel that arrives after the output was last seen as not powering is dropped.
        if ("not powering".equals(lastWorkMode) && "cancel".equals(event.getState())) {
          return null;
        }
        result = Collections.singletonList(event);
      } else {
        final String[] noOutputs = new String[] { "none", "not powering" };
        final String mode = json.getString("quality");
        // Output coming back from none or not powering to any other quality yields a cancel event;
        // while a shutdown is active, a not powering quality yields a shutdown event. For example,
        // last none then online gives a cancel, while last null then online gives nothing.
        if (ArrayUtils.contains(noOutputs, lastWorkMode)
            && !ArrayUtils.contains(noOutputs, mode)) {
          final UpsEvent event = new UpsEvent();
          event.setType("event");
          event.setState("cancel");
          event.setRemainTime(0);

          result = Collections.singletonList(event);
        } else if ("not powering".equals(mode) && ShutdownResponder.isActive()) {
          final UpsEvent event = new UpsEvent();
          event.setType("event");
          event.setState("shutdown");
          event.setRemainTime(0);

          result = Collections.singletonList(event);
        }
        // Stored after the checks so that the next message compares against this one.
        lastWorkMode = mode;
      }
    } else if (T_RECEIVE_SETTING == topicId) {
      if (json.containsKey("shutdownDelay")) {
        final ShutdownSettings settings = SpsUtils.getShutdownSettings();
        final ShutdownSettings newSettings = NmcApi.onShutdownSettingsReceived(json);
        // Settings whose delay and duration equal the current ones return null, so no update is
        // raised.
        if (settings.getShutdownDelay() == newSettings.getShutdownDelay()
            && settings.getShutdownDuration() == newSettings.getShutdownDuration()) {
          return null;
        }
        result = newSettings;
      } else if (mqttService.getDevice(data.getUuid()) != null) {
        result = data.getUuid();
      }
    } else if (topicId == 90) {
      // Puts each supplier @id into the card's property map as powerServiceN and subscribes to the
      // summary of the member whose index equals the device's segment; for example, segment 1
      // subscribes to the second member's summary.
      final JSONArray array = json.getJSONArray("members");
      if (array != null && array.size() > 0) {
        final Device device = mqttService.getDevice(data.getUuid());
        final String ip = MqttUtils.getAddress(device.getAddress(), false);
        final Map<String, String> props = DeviceDetector.getProperties(ip);

        for (int i = 0; i < array.size(); i++) {
          final JSONObject item = array.getJSONObject(i);
          if (item != null) {
            final String str = item.getString("@id");
            String powerUUID = null;
            if (StringUtils.indexOf(str, "mbdetnrs/2.0/powerService/suppliers") == 0) {
              // The supplier uuid is the last path segment of @id.
              powerUUID = str.substring(str.lastIndexOf('/') + 1);
              props.put("powerService" + i, str);
            }
            if (device.getSegment() == i && powerUUID != null) {
              final String topic = String.format("mbdetnrs/2.0/powerService/suppliers/%s/summary",
                  powerUUID);
              NmcApi.log("INFO", String.format("Subscribe topic: %s", topic));
              try {
                getMqttClient().subscribe(topic, 1);
              } catch (MqttException ex) {
                ex.printStackTrace();
              }
            }
          }
        }
      }
    } else if (topicId == 99) {
      // A reply whose $err equals 1 causes the shutdown settings to be sent again.
      final int flag = json.getIntValue("$err");
      if (flag == 1) {
        final Device device = mqttService.getDevice(data.getUuid());
        try {
          NmcApi.setShutdownSettings(getMqttClient(), device);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }

    return result;
  }
}
