/*
 * Base connector for a device's MQTT broker: it builds a Paho client over ssl, acts as that
 * client's callback, and forwards parsed data to the MQTT service by device uuid. Each incoming
 * payload is decoded as UTF-8 JSON, mapped to a topic id and parsed by the subclass, and forwarded
 * only when both steps give a result. The client field is shared state: getMqttClient creates it
 * on demand, while close and connectionLost set it back to null, so the next getMqttClient call
 * builds a fresh client.
 */
package com.sydalor.sps.remote.connector;

import com.alibaba.fastjson.JSONObject;
import com.sydalor.sps.SPS;
import com.sydalor.sps.i18n.I18nFactory;
import com.sydalor.sps.i18n.I18nProvider;
import com.sydalor.sps.remote.DeviceData;
import com.sydalor.sps.remote.MqttConnector;
import com.sydalor.sps.remote.MqttService;
import com.sydalor.sps.remote.MqttSetup;
import com.sydalor.sps.utils.EventBus;
import com.sydalor.sps.utils.MqttUtils;
import com.sydalor.sps.utils.NetUtils;
import com.sydalor.sps.utils.SpsUtils;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the topic-to-id mapping and the JSON parsing; everything else is handled here.
 */
public abstract class AbstractConnector implements MqttConnector, MqttCallback {

	private static final Logger log = LoggerFactory.getLogger(AbstractConnector.class);

	protected final MqttService mqttService;
	protected final MqttSetup mqttSetup;
	protected MqttClient client;

	protected AbstractConnector(MqttService mqttService, MqttSetup mqttSetup) {
		this.mqttService = mqttService;
		this.mqttSetup = mqttSetup;
	}

	@Override
	public void close() {
		if (client != null) {
			// The callback is removed first so this connector gets no further callbacks while the
			// client is torn down.
			client.setCallback(null);
			try {
				// Failures in disconnect and close are swallowed so teardown always reaches the
				// reset below.
				client.disconnectForcibly();
			} catch (Exception e) {

			} finally {
				try {
					client.close();
				} catch (Exception e) {
				}
			}

			// With the field reset, isConnected reports false and getMqttClient will build a new
			// client.
			client = null;
		}
	}

	@Override
	public void connectionLost(Throwable cause) {
		try {
			if (client != null) {
				client.close();
			}
		} catch (Exception e) {
		} finally {
			// Reset in finally, so even a failing close leaves the connector ready for a new
			// client.
			client = null;
		}

		DeviceData device = mqttSetup.getDeviceData();
		log.error("Connection lost to broker: " + getDeviceAddress(device) + ", cause: " + cause);
		mqttService.onDisconnected(device.getUuid());
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		DeviceData device = mqttSetup.getDeviceData();
		int topicId = getTopicId(topic);
		// A negative id marks a topic the subclass does not handle, and the message is dropped
		// before any logging or parsing.
		if (topicId < 0) {
			return;
		}

		if (SPS.isDebugEnabled()) {
			String msg = String.format("Receive topic: %s, message: %s, from: %s", topic, getDebugMessage(topic, message.toString()), getDeviceAddress(device));
			log.info(msg);
		}

		byte[] bytes = message.getPayload();
		String content = new String(bytes, StandardCharsets.UTF_8);

		JSONObject data = null;
		try {
			data = JSONObject.parseObject(content);
		} catch (Exception e) {
			// On a parse failure data stays null, so nothing is forwarded.
			log.error("Ingore response handling, cause: " + e.getMessage());
		}

		if (data != null) {
			Object value = parseData(topicId, data);
			// A null from parseData means there is nothing to report.
			if (value != null) {
				mqttService.onDataReceived(device.getUuid(), topicId, value);
			}
		}
	}

	protected abstract int getTopicId(String topic);

	protected abstract Object parseData(int topicId, JSONObject data);

	/**
	 * Subclasses may override this to change what the debug log shows; the default returns the
	 * message as is.
	 */
	protected String getDebugMessage(String topic, String message) {
		return message;
	}

	protected String getDeviceAddress(DeviceData device) {
		if (StringUtils.isBlank(device.getHostname())) {
			return device.getAddress();
		} else {
			return device.getAddress() + "@" + device.getHostname();
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		String msg = String.format("Delivery complete: %d", token.getMessageId());
		log.info(msg);
	}

	@Override
	public MqttSetup getMqttSetup() {
		return mqttSetup;
	}

	@Override
	public MqttClient getMqttClient() {
		try {
			// If the constructor throws MqttException, the stack trace is printed and null is
			// returned.
			if (client == null) {
				DeviceData device = mqttSetup.getDeviceData();
				String url = "ssl://" + getMqttAddress(device);
				client = new MqttClient(url, SpsUtils.getSpsClientId(), new MemoryPersistence());
				client.setCallback(this);
			}
		} catch (MqttException e) {
			e.printStackTrace();
		}
		return client;
	}

	protected String getMqttAddress(DeviceData device) {
		String address = StringUtils.removeStart(device.getAddress(), "/");
		if (StringUtils.isNotBlank(device.getHostname())) {
			int i = address.indexOf(':');
			int timeout = 5000;
			try {
				// The host part before the first ':' is probed, waiting up to 5000 ms per probe.
				InetAddress iAddress = InetAddress.getByName(address.substring(0, i));
				if (iAddress.isReachable(timeout)) {
					return address;
				}
			} catch (Exception e) {
			}

			// Device host not reachable: fall back to a reachable local IP with the same port
			try {
				InetAddress ia = null;
				for (String ip : NetUtils.getLocalIps()) {
					ia = InetAddress.getByName(ip);
					if (ia.isReachable(timeout)) {
						return ip + address.substring(i);
					}
				}
			} catch (Exception e) {
			}
		}

		return address;
	}

	@Override
	public boolean isConnected() {
		return client != null && client.isConnected();
	}

	@Override
	public void onConnected() {
		// The init action is committed before the service is told the device is connected.
		commit(ACTION_INIT);
		mqttService.onConnected(mqttSetup.getDeviceData().getUuid());
		mqttSetup.getDeviceData().setHasProtection(true);
	}

	protected void verifyTimeError() {
		DeviceData device = mqttSetup.getDeviceData();
		// A warning is raised only when the device carries a time value; on Linux the text is
		// always in English, otherwise it uses the application locale.
		if (device.getTime() != null) {
			String ip = MqttUtils.getAddress(device.getAddress(), false);
			I18nProvider i18n = I18nFactory.getI18nProvider();
			Locale locale = SystemUtils.IS_OS_LINUX ? LocaleUtils.toLocale("en") : SPS.getLocale();
			String title = i18n.getText("error.time.title", locale);
			String message = i18n.getText("error.time.message", locale, ip);
			JSONObject data = new JSONObject();
			data.put("title", title);
			data.put("message", message);
			EventBus.getInstance().fireEvent("warning", null, data);
		}
	}
}
