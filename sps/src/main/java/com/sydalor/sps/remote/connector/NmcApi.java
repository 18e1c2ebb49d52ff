/*
 * Talks to a power device's management card over HTTPS and MQTT. uploadCertificate posts this
 * agent's certificate over HTTPS; the MQTT methods then register the agent and its segments,
 * publish shutdown settings and status, bind or unbind a supplier, and add or remove
 * subscriptions. The on*Received methods turn incoming JSON payloads into UpsEvent,
 * ShutdownSettings and DeviceData values. Topics come from format templates filled with the client
 * UUID, a per-segment UUID and a supplier UUID. The supplier UUID is read from the "segments"
 * property that DeviceDetector holds for the device's address. A static request-id counter guarded
 * by a lock is shared by all bind and unbind calls.
 */
package com.sydalor.sps.remote.connector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sydalor.sps.Constants;
import com.sydalor.sps.SPS;
import com.sydalor.sps.model.Device;
import com.sydalor.sps.model.ShutdownSettings;
import com.sydalor.sps.remote.DeviceData;
import com.sydalor.sps.remote.DeviceDetector;
import com.sydalor.sps.remote.UpsEvent;
import com.sydalor.sps.utils.CertUtils;
import com.sydalor.sps.utils.HttpUtils;
import com.sydalor.sps.utils.MqttUtils;
import com.sydalor.sps.utils.NetUtils;
import com.sydalor.sps.utils.SpsUtils;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NmcApi {

	private static final Logger log = LoggerFactory.getLogger(NmcApi.class);

	// mqtt topic without agent id
	final static String TOPIC_CONNECTION = "mbdetnrs/2.0/protectionService/clients/%s/communication";
	/**
	 * String.format fills client templates with the client UUID first and, where there is a second
	 * slot, the normalized segment UUID; supplier templates take the supplier UUID first and the
	 * client UUID second.
	 */
	final static String TOPIC_REGISTER_AGENT = "mbdetnrs/2.0/protectionService/clients/%s/identification";
	final static String TOPIC_REGISTER_SEGMENT = "mbdetnrs/2.0/protectionService/clients/%s/groups/%s/identification";
	final static String TOPIC_SHUTDOWN_SETTINGS = "mbdetnrs/2.0/protectionService/clients/%s/groups/%s/settings/shutdown";
	final static String TOPIC_SEGMENT_STATUS = "mbdetnrs/2.0/protectionService/clients/%s/groups/%s/status";
	final static String TOPIC_GROUPS = "mbdetnrs/2.0/protectionService/clients/%s/groups/%s";
	final static String TOPIC_BIND_POWERSOURCE = "mbdetnrs/2.0/protectionService/suppliers/%s/clients/bind??/%s";
	final static String TOPIC_UNBIND_POWERSOURCE = "mbdetnrs/2.0/protectionService/suppliers/%s/clients/unbind??/%s";
	final static String TOPIC_UPS_EVENT = "mbdetnrs/2.0/protectionService/clients/%s/groups/%s/actions/shutdown";
	final static String TOPIC_UPDATE_SETTINGS = "mbdetnrs/2.0/protectionService/clients/%s/groups/%s/actions/updateSettings/shutdown";
	/**
	 * These fixed topics have no placeholders and are subscribed to as they stand.
	 */
	final static String TOPIC_UPS_DATA1 = "mbdetnrs/2.0/powerDistributions/1/status";
	final static String TOPIC_UPS_DATA2 = "monitoringService/pdcData";
	final static String TOPIC_POWER_SERVICE = "mbdetnrs/2.0/powerService/suppliers";
	/**
	 * Filled with the supplier UUID stored under "powerService" plus the segment number; here it
	 * is only unsubscribed.
	 */
	final static String TOPIC_WORKMODE_DETECT = "mbdetnrs/2.0/powerService/suppliers/%s/summary";
	final static String TOPIC_BIND_RESULT = "mbdetnrs/2.0/protectionService/suppliers/%s/clients/bind?=/%s";
	final static String TOPIC_UNBIND_RESULT = "mbdetnrs/2.0/protectionService/suppliers/%s/clients/unbind?=/%s";

	/**
	 * Guards nextReqId so concurrent bind and unbind calls never share a request id.
	 */
	final static Object lock = new Object();
	/**
	 * Starts at 0, so the first id handed out is 1.
	 */
	static int nextReqId = 0;

	public static boolean uploadCertificate(String ip, String auth) throws Exception {
		// Installs a JVM-wide default cookie manager that accepts all cookies, so later HTTP
		// connections anywhere in the process share it.
		CookieManager manager = new CookieManager();
		manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		CookieHandler.setDefault(manager);

		// baseUrl comes from the properties DeviceDetector keeps for this ip; the request goes to
		// that base plus "/etn/v1/comm/certificates/mqtt/clients".
		String baseUrl = DeviceDetector.getProperty(ip, "baseUrl");
		String sUrl = String.format("%s/etn/v1/comm/certificates/mqtt/clients", baseUrl);
		URL url = new URI(sUrl).toURL();
		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		conn.setReadTimeout(15000 /* milliseconds */);
		conn.setConnectTimeout(15000 /* milliseconds */);
		conn.setRequestMethod("POST");
		conn.setDoInput(true);
		conn.setDoOutput(true);
		// TLS uses the socket factory and hostname verifier supplied by HttpUtils, not the
		// platform defaults.
		conn.setSSLSocketFactory(HttpUtils.getSSLSocketFactory());
		conn.setHostnameVerifier(HttpUtils.getHostnameVerifier());

		// A keystore is generated when none exists, before the certificate is read for the body.
		if (CertUtils.getKeyStore() == null)
			CertUtils.generateKeystore();

		JSONObject data = new JSONObject();
		data.put("certificate", CertUtils.getCertificate());
		data.put("format", "PEM");

		String sBody = data.toJSONString();
		conn.setRequestProperty("Cache-Control", "no-cache");
		conn.setRequestProperty("Accept", "*/*");
		conn.setRequestProperty("Content-Type", "application/json");
		// Host is set to the bare ip, and auth is placed after "Basic " exactly as passed in.
		conn.setRequestProperty("Host", ip);
		conn.setRequestProperty("Authorization", "Basic " + auth);
		conn.setRequestProperty("Content-Length", Integer.toString(sBody.getBytes().length));

		OutputStream os = null;
		// Closing the writer also closes os; the finally block still closes os when writing
		// throws.
		try {
			os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
			writer.write(sBody);
			writer.flush();
			writer.close();
		} finally {
			if (os != null)
				os.close();
		}
		// Sends the request and blocks for the status, bounded by the 15 second read timeout.
		int responseCode = conn.getResponseCode();
		log("INFO", "Upload certificate and NMC reponse: " + responseCode);

		conn.disconnect();
		// Returns true for 200 or 400 and false for any other status; connection errors propagate
		// as exceptions instead.
		return responseCode == 200 || responseCode == 400;
	}

	/**
	 * Fails fast when the client is disconnected rather than letting publish fail; the payload is
	 * {"state":"ok"} or {"state":"lost"}.
	 */
	public static void notifyStateChanged(MqttClient client, boolean connected) throws Exception {
		if (client.isConnected() == false)
			throw new Exception("Lost connection to NMC, failed to invoke api \"notifyStateChanged()\"");

		log("INFO", "Notify connection state changed, connected=" + connected);
		String topic = String.format(TOPIC_CONNECTION, SpsUtils.getUUID(true));
		String data = convert2Json("state", connected ? "ok" : "lost");
		log("INFO", String.format("Publish topic: %s, message: \n%s", topic, data));
		client.publish(topic, getMessage(data, 1));
	}

	/**
	 * Uses the same topic that notifyStateChanged uses, with state "lost", QoS 1 and no retain. It
	 * must be applied to the options before connecting, so the broker can announce the loss if the
	 * client drops without a clean disconnect.
	 */
	public static void setMqttWill(MqttConnectOptions options) throws Exception {
		String topic = String.format(TOPIC_CONNECTION, SpsUtils.getUUID(true));
		String data = convert2Json("state", "lost");

		options.setWill(topic, data.getBytes(StandardCharsets.UTF_8), 1, false);
	}

	/**
	 * Encodes the payload as UTF-8 and sets QoS 1 on the message.
	 */
	private static MqttMessage getMessage(String data, int qos) throws Exception {
		MqttMessage result = new MqttMessage(data.getBytes(StandardCharsets.UTF_8));
		result.setQos(1);
		return result;
	}

	private static String getSegmentUUID(int segment, boolean normalize) {
		String segmentId = SpsUtils.getUUID(false) + "@" + segment;
		return SpsUtils.getUUID(normalize, segmentId);
	}

	/**
	 * Pre-increment under the lock, so each caller gets a distinct, increasing id.
	 */
	private static int getNextReqId() {
		synchronized (lock) {
			return ++nextReqId;
		}
	}

	/**
	 * Order of steps: agent identification, identification of each segment, shutdown settings,
	 * state "ok", status for segments other than the current one, and finally binding the current
	 * segment. bindPowerSource submits that segment's own status.
	 */
	public static void registerPowerSource(MqttClient client, Device device) throws Exception {
		if (client.isConnected() == false)
			throw new Exception("Lost connection to NMC, failed to invoke api \"registerPowersource()\"");

		// register agent
		log("INFO", "Register SPS..");
		String clientUUID = SpsUtils.getUUID(true);
		String topic = String.format(TOPIC_REGISTER_AGENT, clientUUID);
		String data = convert2Json("type", "Protection agent", "vendor", "-", "product", "SPS", "version", "1.0.0",
				"operatingSystem", SystemUtils.OS_NAME, "name", SpsUtils.getSpsAlias(), "location", "", "contact",
				System.getProperty("user.name"), "link",
				String.format("https://%s:%d", NetUtils.getLocalIp(), SpsUtils.getServicePort()));
		log("INFO", String.format("Publish topic: %s, message: \n%s", topic, data));
		client.publish(topic, getMessage(data, 1));

		// register segments
		log("INFO", "Register segment..");
		for (int segment : device.getSegments()) {
			String segUUID = getSegmentUUID(segment, true);
			topic = String.format(TOPIC_REGISTER_SEGMENT, clientUUID, segUUID);
			// "interface" is the topic with its last path element removed, which equals
			// TOPIC_GROUPS filled for the same client and segment.
			data = convert2Json("uuid", getSegmentUUID(segment, false), "manufacturer", "", "model", "", "serial", "",
					"physicalName", "", "name", "", "interface", topic.substring(0, topic.lastIndexOf('/')), "version",
					"", "location", "", "contact", "");
			log("INFO", String.format("Publish topic: %s, message: \n%s", topic, data));
			client.publish(topic, getMessage(data, 1));
		}

		// set shutdown settings
		setShutdownSettings(client, device);

		// notify
		notifyStateChanged(client, true);

		// submit SPS status
		for (int segment : device.getSegments()) {
			// The current segment is skipped because bindPowerSource below submits its status
			// before binding.
			if (segment != device.getSegment()) {
				submitSPSStatus(client, segment, null);
			}
		}

		// notify bind
		bindPowerSource(client, device, device.getSegment());
	}

	/**
	 * Converts the device address to the ip key used by DeviceDetector. The "segments" property is
	 * a JSON object mapping segment numbers, as strings, to supplier UUIDs; with {"1":"abc"},
	 * segment 1 yields "abc". It throws when the property is blank or the segment key is absent.
	 */
	private static String getSupplierUUID(Device device, int segment) throws Exception {
		String ip = MqttUtils.getAddress(device.getAddress(), false);
		String segmentsJson = DeviceDetector.getProperty(ip, "segments");
		if (StringUtils.isBlank(segmentsJson))
			throw new Exception("Segments were not detected for " + ip);

		JSONObject segments = JSON.parseObject(segmentsJson);
		String supplierUUID = segments.getString(String.valueOf(segment));
		if (supplierUUID == null)
			throw new Exception("Segment '" + segment + "' were not defined for " + ip);

		return supplierUUID;
	}

	/**
	 * Publishes zero-byte payloads to the segment status, agent identification and shutdown
	 * settings topics, in that order. Binding and subscriptions are left to unbindPowerSource and
	 * undoSubscriptions.
	 */
	public static void unregisterPowerSource(MqttClient client, int segment) throws Exception {
		if (client.isConnected() == false)
			throw new Exception("Lost connection to NMC, failed to invoke api \"unregisterPowerSource()\"");

		// update status
		log("INFO", "Update segment state..");
		String clientUUID = SpsUtils.getUUID(true);
		String segUUID = getSegmentUUID(segment, true);
		String topic = String.format(TOPIC_SEGMENT_STATUS, clientUUID, segUUID);
		String data = "";
		log("INFO", String.format("Publish topic: %s, message: \n%s", topic, data));
		client.publish(topic, getMessage(data, 1));

		// unregister agent
		log("INFO", "Unregister SPS..");
		topic = String.format(TOPIC_REGISTER_AGENT, clientUUID);
		log("INFO", String.format("Publish topic: %s, message: \n%s", topic, data));
		client.publish(topic, getMessage(data, 1));

		// set shutdown settings
		log("INFO", "Update shutdown settings..");
		topic = String.format(TOPIC_SHUTDOWN_SETTINGS, clientUUID, segUUID);
		log("INFO", String.format("Publish topic: %s, message: \n%s", topic, data));
		client.publish(topic, getMessage(data, 1));
	}

	/**
	 * Has no connection check of its own, so a disconnected client fails inside publish. Every
	 * segment of the device receives the same settings.
	 */
	public static void setShutdownSettings(MqttClient client, Device device) throws Exception {
		// set shutdown settings
		log("INFO", "Update shutdown settings..");
		String clientUUID = SpsUtils.getUUID(true);
		ShutdownSettings settings = SpsUtils.getShutdownSettings();
		int action = settings.getAction();
		// With NO_ACTION, delay and duration are sent as 0 whatever is stored; shutdownTimer is
		// always -1.
		int delay = (action == Constants.NO_ACTION ? 0 : settings.getShutdownDelay());
		int duration = (action == Constants.NO_ACTION ? 0 : settings.getShutdownDuration());
		for (int segment : device.getSegments()) {
			String segUUID = getSegmentUUID(segment, true);
			String topic = String.format(TOPIC_SHUTDOWN_SETTINGS, clientUUID, segUUID);
			String data = convert2Json("shutdownDuration", duration, "shutdownDelay", delay, "shutdownAction", action,
					"shutdownTimer", -1);
			log("INFO", String.format("Publish topic: %s, message: \n%s", topic, data));
			client.publish(topic, getMessage(data, 1));
		}
	}

	/**
	 * A null stopping flag reports "in service", TRUE reports "stopping" and FALSE reports
	 * "stopped"; the other fields are constant.
	 */
	public static void submitSPSStatus(MqttClient client, int segment, Boolean stopping) throws Exception {
		String clientUUID = SpsUtils.getUUID(true);
		log("INFO", "Submit sps status..");
		String segUUID = getSegmentUUID(segment, true);
		String topic = String.format(TOPIC_SEGMENT_STATUS, clientUUID, segUUID);
		String status = "in service";
		if (stopping != null) {
			status = (Boolean.TRUE.equals(stopping)) ? "stopping" : "stopped";
		}
		String data = convert2Json("protection", "protected", "configuredSourcesCount", 1, "protectingSourcesCount", 1,
				"redundancySourcesCount", 1, "operating", status, "runtimeToShutdown", -1);
		log("INFO", String.format("Publish topic: %s, message: \n%s", topic, data));
		client.publish(topic, getMessage(data, 1));
	}

	/**
	 * Status is submitted first. The bind-result topic is subscribed before the bind request is
	 * published, so a reply sent right after the request can be delivered. getSupplierUUID may
	 * throw after the status has already gone out.
	 */
	public static void bindPowerSource(MqttClient client, Device device, int segment) throws Exception {

		if (client.isConnected() == false)
			throw new Exception("Lost connection to NMC, failed to invoke api \"registerPowersource()\"");

		submitSPSStatus(client, segment, null);
		log("INFO", "Bind powersource..");

		String clientUUID = SpsUtils.getUUID(true);

		// subscribe bind result
		String supplierUUID = getSupplierUUID(device, segment);
		String topic = String.format(TOPIC_BIND_RESULT, supplierUUID, clientUUID);
		log("INFO", String.format("Subscribe topic: %s", topic));
		client.subscribe(topic, 1);

		// notify bind
		topic = String.format(TOPIC_BIND_POWERSOURCE, supplierUUID, clientUUID);
		String segUUID = getSegmentUUID(segment, true);
		// The request carries the next shared request id and the segment's groups topic, for
		// example {"$reqId":3,"topic":".../clients/<client>/groups/<seg>"}.
		String data = convert2Json("$reqId", getNextReqId(), "topic",
				String.format(TOPIC_GROUPS, clientUUID, segUUID));
		log("INFO", String.format("Publish topic: %s, message: \n%s", topic, data));
		client.publish(topic, getMessage(data, 1));

		// The unbind-result subscription is added here only for a segment other than the device's
		// current one.
		if (device.getSegment() != segment) {
			// subscribe unbind result
			topic = String.format(TOPIC_UNBIND_RESULT, supplierUUID, clientUUID);
			log("INFO", String.format("Subscribe topic: %s", topic));
			client.subscribe(topic, 1);
		}
	}

	/**
	 * Both result topics are unsubscribed before the unbind request is sent. If the supplier
	 * lookup throws, nothing is unsubscribed or published.
	 */
	public static void unbindPowerSource(MqttClient client, Device device, int segment) throws Exception {
		// unsubscribe bind and unbind result
		if (client.isConnected() == false)
			throw new Exception("Lost connection to NMC, failed to invoke api \"registerPowersource()\"");

		String supplierUUID = getSupplierUUID(device, segment);
		String clientUUID = SpsUtils.getUUID(true);
		String topic = String.format(TOPIC_BIND_RESULT, supplierUUID, clientUUID);
		log("INFO", String.format("Unsubscribe topic: %s", topic));
		client.unsubscribe(topic);
		topic = String.format(TOPIC_UNBIND_RESULT, supplierUUID, clientUUID);
		log("INFO", String.format("Unsubscribe topic: %s", topic));
		client.unsubscribe(topic);

		log("INFO", "Unbind powersource..");
		topic = String.format(TOPIC_UNBIND_POWERSOURCE, supplierUUID, clientUUID);
		// The reason field is fixed at 1, and a fresh request id is drawn from the shared counter.
		String data = convert2Json("reason", 1, "$reqId", getNextReqId());
		log("INFO", String.format("Publish topic: %s, message: \n%s", topic, data));
		client.publish(topic, getMessage(data, 1));
	}

	/**
	 * Subscribes to shutdown actions, settings updates, both UPS data topics, the unbind result
	 * and the power service list. TOPIC_UPS_DATA2 and the power service topic use QoS 0; the
	 * others use QoS 1.
	 */
	public static void submitSubscriptions(MqttClient client, Device device, int segment) throws Exception {
		// subscribe shutdown
		if (client.isConnected() == false)
			throw new Exception("Lost connection to NMC, failed to invoke api \"submitSubscriptions()\"");

		log("INFO", "Submit subscription..");
		String clientUUID = SpsUtils.getUUID(true);
		String segUUID = getSegmentUUID(segment, true);
		String topic = String.format(TOPIC_UPS_EVENT, clientUUID, segUUID);
		log("INFO", String.format("Subscribe topic: %s", topic));
		client.subscribe(topic, 1);

		// subscribe update shutdown settings
		topic = String.format(TOPIC_UPDATE_SETTINGS, clientUUID, segUUID);
		log("INFO", String.format("Subscribe topic: %s", topic));
		client.subscribe(topic, 1);

		// subscribe UPS data
		client.subscribe(TOPIC_UPS_DATA1, 1);
		log("INFO", String.format("Subscribe topic: %s", TOPIC_UPS_DATA1));
		client.subscribe(TOPIC_UPS_DATA2, 0);
		log("INFO", String.format("Subscribe topic: %s", TOPIC_UPS_DATA2));

		// subscribe unbind result
		String supplierUUID = getSupplierUUID(device, segment);
		topic = String.format(TOPIC_UNBIND_RESULT, supplierUUID, clientUUID);
		log("INFO", String.format("Subscribe topic: %s", topic));
		client.subscribe(topic, 1);

		// subscribe power service
		topic = String.format(TOPIC_POWER_SERVICE);
		log("INFO", String.format("Subscribe topic: %s", topic));
		client.subscribe(topic, 0);
	}

	/**
	 * Mirrors submitSubscriptions and also drops the workmode topic when a "powerService" property
	 * exists for this segment, e.g. "powerService2". The power service list subscription is kept.
	 */
	public static void undoSubscriptions(MqttClient client, Device device, int segment) throws Exception {
		// unsubscribe shutdown
		if (client.isConnected() == false)
			throw new Exception("Lost connection to NMC, failed to invoke api \"undoSubscriptions()\"");

		log("INFO", "Undo subscriptions..");
		String clientUUID = SpsUtils.getUUID(true);
		String segUUID = getSegmentUUID(segment, true);
		String topic = String.format(TOPIC_UPS_EVENT, clientUUID, segUUID);
		log("INFO", String.format("Unsubscribe topic: %s", topic));
		client.unsubscribe(topic);

		// unsubscribe update shutdown settings
		topic = String.format(TOPIC_UPDATE_SETTINGS, clientUUID, segUUID);
		log("INFO", String.format("Unsubscribe topic: %s", topic));
		client.unsubscribe(topic);

		// unsubscribe UPS data
		client.unsubscribe(TOPIC_UPS_DATA1);
		log("INFO", String.format("Unsubscribe topic: %s", TOPIC_UPS_DATA1));
		client.unsubscribe(TOPIC_UPS_DATA2);
		log("INFO", String.format("Unsubscribe topic: %s", TOPIC_UPS_DATA2));

		// unsubscribe unbind result
		String supplierUUID = getSupplierUUID(device, segment);
		topic = String.format(TOPIC_UNBIND_RESULT, supplierUUID, clientUUID);
		log("INFO", String.format("Unsubscribe topic: %s", topic));
		client.unsubscribe(topic);

		// undo subscriptions workmode
		String ip = MqttUtils.getAddress(device.getAddress(), false);
		supplierUUID = DeviceDetector.getProperty(ip, "powerService" + segment);
		if (supplierUUID != null) {
			topic = String.format(TOPIC_WORKMODE_DETECT, supplierUUID);
			log("INFO", String.format("Unsubscribe topic: %s", topic));
			client.unsubscribe(topic);
		}
	}

	/**
	 * fastjson's getIntValue yields 0 for a missing key, so an absent runtimeToShutdown means
	 * shutdown with 0 remaining. A negative value cancels, with remaining time Integer.MAX_VALUE;
	 * 120 gives "shutdown" with 120.
	 */
	public static UpsEvent onUpsEventReceived(JSONObject json) {
		int value = json.getIntValue("runtimeToShutdown");
		UpsEvent event = new UpsEvent();
		event.setType("event");
		event.setState(value < 0 ? "cancel" : "shutdown");
		event.setRemainTime(value < 0 ? Integer.MAX_VALUE : value);
		return event;
	}

	/**
	 * Updates and returns the object from SpsUtils.getShutdownSettings, leaving its action
	 * unchanged; a missing delay or duration key sets that field to 0.
	 */
	public static ShutdownSettings onShutdownSettingsReceived(JSONObject json) {
		// only support shutdown action
		int shutdownDelay = json.getIntValue("shutdownDelay");
		int shutdownDuration = json.getIntValue("shutdownDuration");
		ShutdownSettings setting = SpsUtils.getShutdownSettings();
		setting.setShutdownDelay(shutdownDelay);
		setting.setShutdownDuration(shutdownDuration);
		return setting;
	}

	/**
	 * A payload with "mode" only sets the mode; any other payload only sets load and battery.
	 */
	public static void onUpsDataReceived(JSONObject json, DeviceData data) {

		if (json.containsKey("mode")) {
			// mode names, indexed by mode value
			String[] names = new String[] { "", "off",
					"on bypass|on automatic bypass|on maintenance bypass|on bypass standby|on boot bypass",
					"on line|on line interactive normal", "on battery", "", "", "", "on high efficiency", "",
					"on boost", "on buck", "", "on ess", "" };

			// The mode becomes the index of the first non-blank entry whose '|'-separated names
			// contain the exact string. "on line interactive normal" gives 3, "on battery" gives
			// 4, and an unmatched or null name stays 12.
			String name = json.getString("mode");
			int mode = 12;
			for (int i = 0; i < names.length; i++) {
				if (StringUtils.isNotBlank(names[i]) && ArrayUtils.contains(StringUtils.split(names[i], '|'), name)) {
					mode = i;
					break;
				}
			}

			data.setMode(mode);
		} else {
			// "UPS.PowerSummary.PercentLoad":75,"UPS.PowerSummary.RunTimeToEmpty":2636,"UPS.PowerSummary.RemainingCapacity":86
			String loadKey = "UPS.PowerSummary.PercentLoad";
			if (json.containsKey(loadKey))
				data.setLoad(json.getIntValue(loadKey) + "%");

			// A new BatteryInfo replaces the old one even when neither battery key is present, so
			// absent fields are left unset; a load of 75 becomes "75%".
			DeviceData.BatteryInfo battery = new DeviceData.BatteryInfo();
			String capacityKey = "UPS.PowerSummary.RemainingCapacity";
			if (json.containsKey(capacityKey))
				battery.setCapacity(json.getIntValue(capacityKey) + "%");

			String sustainKey = "UPS.PowerSummary.RunTimeToEmpty";
			if (json.containsKey(sustainKey))
				battery.setSustainTime(json.getIntValue(sustainKey));
			data.setBattery(battery);
		}
	}

	/**
	 * Arguments alternate key and value. An odd count throws, and a non-String key fails with
	 * ClassCastException. For example ("state","ok") produces {"state":"ok"}.
	 */
	private static String convert2Json(Object... args) {
		if (args.length % 2 != 0)
			throw new RuntimeException("Invalid argument length: " + args.length);

		JSONObject json = new JSONObject();
		for (int i = 0; i < args.length / 2; i++) {
			String key = (String) args[2 * i];
			Object value = args[2 * i + 1];
			json.put(key, value);
		}
		return json.toString();
	}

	/**
	 * All logging in this class goes through here: nothing is written unless SPS.isDebugEnabled()
	 * is true, and output is always at info level.
	 */
	static void log(String level, String info) {
		if (SPS.isDebugEnabled())
			log.info(info);
	}
}
