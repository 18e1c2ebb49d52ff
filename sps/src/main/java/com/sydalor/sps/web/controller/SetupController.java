/*
 * REST endpoints for the SPS server's settings: language, subnets, general properties,
 * power-source devices, shutdown settings, shutdown scripts and help text. Most handlers read or
 * write the key/value configuration through the inherited delegator, then announce changes on the
 * EventBus and record a SETTING message through MessageHelper. Keys starting with "shutdown_"
 * share that configuration map but are written only by the shutdown-setting handlers. Reads also
 * merge in live device data from the injected MqttService, and script tests may wait on
 * NodeMonitor. The Winpower push handler replaces the device list, then disconnects and removes
 * the devices it displaced on a background thread.
 */
package com.sydalor.sps.web.controller;

import com.alibaba.fastjson.JSONObject;
import com.sydalor.sps.Constants;
import com.sydalor.sps.SPS;
import com.sydalor.sps.message.MessageHelper;
import com.sydalor.sps.message.MessageType;
import com.sydalor.sps.model.Device;
import com.sydalor.sps.model.ShutdownSettings;
import com.sydalor.sps.remote.DeviceData;
import com.sydalor.sps.remote.DeviceDetector;
import com.sydalor.sps.remote.EventDispatcher;
import com.sydalor.sps.remote.MqttConnector;
import com.sydalor.sps.remote.MqttService;
import com.sydalor.sps.remote.UpsEvent;
import com.sydalor.sps.remote.connector.WinpowerConnector;
import com.sydalor.sps.utils.CollectionUtils;
import com.sydalor.sps.utils.Context;
import com.sydalor.sps.utils.EventBus;
import com.sydalor.sps.utils.MapUtils;
import com.sydalor.sps.utils.MqttUtils;
import com.sydalor.sps.utils.ScriptRunner;
import com.sydalor.sps.utils.ServiceDetector;
import com.sydalor.sps.utils.SpsUtils;
import com.sydalor.sps.web.WebContainer;
import com.sydalor.sps.web.form.WinpowerPush;
import com.sydalor.sps.web.service.NodeMonitor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Tag(name = "SetupController", description = "API for SPS common operations")
@RestController
public class SetupController extends ControllerSupport {
	/**
	 * Prefix that separates shutdown settings from general properties in the shared configuration
	 * map; filterProperties uses it to split the two groups.
	 */
	private static final String shutdownPrefix = "shutdown_";
	/**
	 * Source of live device data and per-device MQTT connectors; commit codes 2 and 3 are sent
	 * through it when devices are displaced or shutdown settings change.
	 */
	@Autowired
	private MqttService mqttService;
	/**
	 * Supplies the Future that carries the result of a script test run outside the service on
	 * Windows.
	 */
	@Autowired
	private NodeMonitor nodeMonitor;

	@Operation(summary = "Get all supported languages")
	@GetMapping("/api/sps/languages")
	public Object doGetLanguages() {
		Map<String, String> languages = SpsUtils.getSupportedLanguages();
		return ok(languages);
	}

	@Operation(summary = "Change language with i18n lang code")
	@RequestMapping(path = "/api/sps/language/{langCode}", method = RequestMethod.PATCH)
	public Object doSetLanguage(
			@Parameter(description = "Language code", required = true, example = "en,zh_CN,zh_TW..") @PathVariable String langCode) {
		// Fails both for an unsupported code and for a code equal to the current one, so
		// re-sending the active language returns fail() rather than ok().
		if (SpsUtils.getSupportedLanguages().containsKey(langCode) && !langCode.equals(delegator.getConfig("langCode"))) {
			delegator.setConfig("langCode", langCode);
			return ok();
		}
		return fail();
	}

	@Operation(summary = "Get all local sub nets of SPS server side")
	@GetMapping("/api/sps/subnets")
	public Object doGetSubnets() {
		List<Object> results = new ArrayList<>();
		// For each subnet the response holds the subnet plus a two-element range: the first and
		// last addresses the iterator yields.
		for (String subnet : ServiceDetector.getLocalSubnets()) {
			Map<String, Object> map = new LinkedHashMap<>();
			map.put("subnet", subnet);
			String[] range = { null, null };
			Iterator<String> it = MqttUtils.ipIterator(new String[] { subnet });
			while (it.hasNext()) {
				// The first address fills range[0]; every later one overwrites range[1], so only
				// the last one remains. A subnet yielding a single address gives [address, null].
				if (range[0] == null) {
					range[0] = it.next();
				} else {
					range[1] = it.next();
				}
				// Put inside the loop, so "range" appears only when the iterator yields at least
				// one address; re-putting the same array is harmless.
				map.put("range", range);
			}
			results.add(map);
		}
		return ok(results);
	}

	@Operation(summary = "Get all SPS setup properties")
	@GetMapping("/api/sps/props")
	public Object doGetProps() throws Exception {
		// Copied into a new map so the edits below, including removing shutdown keys, do not touch
		// the delegator's own map.
		Map<String, Object> props = new LinkedHashMap<>(delegator.getConfigs());
		String langCode = MapUtils.getString(props, "langCode");
		// With no stored language, the request locale is tried in full, then by language alone,
		// then as empty. For zh_CN the order is "zh_CN", then "zh", then "". The result is saved
		// so the next call skips this.
		if (StringUtils.isBlank(langCode)) {
			Map<String, String> languages = SpsUtils.getSupportedLanguages();
			Locale current = getLocale();
			String code = current.toString();
			if (!languages.containsKey(code)) {
				code = current.getLanguage();
			}
			if (!languages.containsKey(code)) {
				code = "";
			}
			delegator.setConfig("langCode", code);
			props.put("langCode", code);
		}
		if (!props.containsKey("hostAlias")) {
			props.put("hostAlias", SpsUtils.getSpsAlias());
		}
		if (!props.containsKey("serverPort")) {
			props.put("serverPort", SpsUtils.getServicePort());
		}
		// Strips every "shutdown_" key; those settings are served by getShutdownData instead.
		filterProperties(props, false);
		// Added after filtering, so these computed values replace any stored key with the same
		// name.
		props.putAll(getInternalProps());
		return ok(props);
	}

	@Operation(summary = "Get SPS power source devices")
	@GetMapping("/api/device/settings")
	public Object doGetSettings() {
		List<Device> devices = delegator.getDevices();
		List<DeviceData> results = new ArrayList<>();
		if (CollectionUtils.isNotEmpty(devices)) {
			DeviceData data = null;
			for (Device device : devices) {
				// Live MQTT data is preferred; a device with no data yet gets an empty DeviceData
				// so it is still listed.
				data = mqttService.getData(device.getUuid());
				if (data == null) {
					data = new DeviceData();
				}
				// Passing Device.class limits the copy to properties Device declares, so
				// configured fields overwrite the live values of the same name.
				BeanUtils.copyProperties(device, data, Device.class);
				if (data.getSegments() == null) {
					// Older records may carry only a single segment; it is wrapped as a
					// one-element array so clients always get an array.
					data.setSegments(new int[] { data.getSegment() });
				}
				results.add(data);
			}
			// After the loop, data holds the entry for the last device in the list; only that
			// device is checked for being a Winpower cluster.
			if (data != null && data.getType() == Constants.DEVICE_WINPOWER && data.isCluster()) {
				Map<String, String> groupDeviceData = DeviceDetector.getProperties(data.getUuid());
				if (groupDeviceData != null) {
					for (Map.Entry<String, String> entry : groupDeviceData.entrySet()) {
						data = new DeviceData();
						data.setUuid(entry.getKey());
						// Each group member's value is split on commas: the first token is the
						// name, the second the model, and missing tokens become "". For
						// "UPS-A,9135" that gives name "UPS-A" and model "9135".
						String[] tokens = StringUtils.split(entry.getValue(), ",");
						data.setName(ArrayUtils.getLength(tokens) > 0 ? tokens[0] : "");
						data.setModel(ArrayUtils.getLength(tokens) > 1 ? tokens[1] : "");
						results.add(data);
					}
				}
			}
		}
		return ok(results);
	}

	@Operation(summary = "Save properties with key/value pair")
	@RequestMapping(path = "/api/secure/sps/props", method = RequestMethod.PATCH)
	public Object doSetProps(@RequestBody Map<String, String> props) {
		if (MapUtils.isEmpty(props)) {
			return fail();
		}
		// Keys of the computed properties are read-only; saving any of them rejects the whole
		// request before anything is written.
		Map<String, Object> internalMap = getInternalProps();
		for (Map.Entry<String, String> entry : props.entrySet()) {
			if (internalMap.containsKey(entry.getKey())) {
				return fail(getText("error.param_invalid"));
			}
			// A value is accepted only if it passes isParamValid, and non-null values must also be
			// at most 8096 characters; one bad entry fails the whole request.
			if (entry.getValue() == null || entry.getValue().length() <= 8096) {
				if (SpsUtils.isParamValid(entry.getValue())) {
					continue;
				}
			}
			return fail(getText("error.param_invalid"));
		}
		Map<String, String> oldProps = delegator.getConfigs();
		// Merged into the existing configuration, so keys absent from the request keep their
		// stored values.
		oldProps.putAll(props);
		delegator.setConfigs(oldProps);
		return ok(Boolean.TRUE);
	}

	@Operation(summary = "Get SPS shutdown settings")
	@GetMapping("/api/sps/shutdown_setting")
	public Object getShutdownData() {
		ShutdownSettings data = SpsUtils.getShutdownSettings();
		return ok(data);
	}

	@Operation(summary = "Upload a script file to sps installion directory")
	@PostMapping("/api/secure/sps/scriptfile")
	public Object uploadScriptFile(
			@Parameter(description = "Script file to be executed at server shutdown", required = true) @RequestParam("file") MultipartFile file) {
		// Uploaded scripts go into a "script" folder under the work base, which is created on
		// first use.
		File folder = new File(SPS.getWorkBase(), "script");
		if (!folder.exists() && !folder.mkdir()) {
			return fail("Failed to create folder: script");
		}
		InputStream inputStream = null;
		try {
			inputStream = file.getInputStream();
			// Keep only the bare file name so the upload stays inside the script folder
			File targetFile = new File(folder, new File(file.getOriginalFilename()).getName());
			FileUtils.copyInputStreamToFile(inputStream, targetFile);
			return ok(targetFile.getName());
		} catch (IOException e) {
			return fail(e.getMessage());
		} finally {
			if (inputStream != null) {
				// Closes the part's stream on both success and failure.
				IOUtils.closeQuietly(inputStream);
			}
		}
	}

	@Operation(summary = "Run and test a script")
	@PostMapping("/api/secure/sps/testscript")
	public Object testScriptFile(
			@Parameter(description = "The file name to be tested", required = true) @RequestParam("path") String path,
			@Parameter(description = "Run in foreground for windows if true", required = true) boolean notService) {
		File scriptFile = ScriptRunner.findScript(path);
		boolean result = false;
		try {
			String msg = null;
			// On Windows with notService set, the script is not run here: a "script" event
			// carrying test=true is fired, and the result comes back through NodeMonitor's Future.
			if (SystemUtils.IS_OS_WINDOWS && notService) {
				Map<String, Object> data = new HashMap<>();
				data.put("scriptFile", path);
				data.put("test", true);
				EventBus.getInstance().fireEvent("script", null, data);
				try {
					Future<JSONObject> future = nodeMonitor.getScriptTestResult();
					if (future == null) {
						throw new Exception("Failed to run");
					}
					// Waits at most 60 seconds. Any failure, including a null Future, a timeout or
					// an interrupted wait, is reported as the execution-timeout message with
					// result false.
					JSONObject json = future.get(60L, TimeUnit.SECONDS);
					result = json.getBooleanValue("data");
					msg = json.getString("msg");
				} catch (Exception e) {
					msg = getText("error.script.exec_timeout");
				}
			} else {
				// Otherwise the script runs in this thread, and its output is captured into memory
				// and decoded as UTF-8 to become the message.
				ByteArrayOutputStream output = new ByteArrayOutputStream(512);
				result = ScriptRunner.testScript(scriptFile, output, false);
				msg = new String(output.toByteArray(), StandardCharsets.UTF_8);
			}
			// The status is SUCCESS even when the script fails; the boolean data field carries
			// whether the test passed.
			return result(Constants.SUCCESS, msg, result);
		} catch (Exception e) {
			String msg = getText("error.script.run_fail", "", e.getMessage());
			return result(Constants.SUCCESS, msg, Boolean.FALSE);
		}
	}

	@Operation(summary = "Get max allowed shutdown delay duration depending on powersource settings")
	@GetMapping("/api/secure/sps/maxdelayduration")
	public Object getMaxShutdownDelayDuration() {
		int maxtime = 120;
		return ok(maxtime);
	}

	@Operation(summary = "Submit sps shutdown settings")
	@PostMapping("/api/secure/sps/shutdown_setting")
	public Object setShutdownData(@RequestBody ShutdownSettings data) {
		if (data != null) {
			// Every range is checked before anything is written, so an invalid request leaves the
			// stored settings unchanged.
			String error = validate(data);
			if (error != null) {
				return fail(error);
			}
			Map<String, String> map = delegator.getConfigs();
			map.put("shutdown_action", String.valueOf(data.getAction()));
			map.put("shutdown_runScript", String.valueOf(data.isRunScript()));
			map.put("shutdown_scriptNotService", String.valueOf(data.isNotService()));
			map.put("shutdown_scriptPath", data.getScriptPath());
			map.put("shutdown_scriptMemo", data.getScriptMemo());
			// Action 0 leaves the stored delay and maximum execution time as they were; the
			// message below then reports those earlier values.
			if (data.getAction() != 0) {
				map.put("shutdown_delayTime", String.valueOf(data.getShutdownDelay()));
				map.put("shutdown_maxExecutionTime", String.valueOf(data.getShutdownDuration()));
			}
			delegator.setConfigs(map);
			MqttConnector connector = null;
			// Only devices whose connector is connected get commit code 3; the rest are skipped
			// without error.
			for (Device item : delegator.getDevices()) {
				connector = mqttService.getConnector(item.getUuid());
				if (connector != null && connector.isConnected()) {
					mqttService.commit(item.getUuid(), 3);
				}
			}
			boolean enabled = data.isRunScript();
			// With script running disabled the message shows an empty path, even though the path
			// itself is still saved.
			String path = enabled ? MapUtils.getString(map, "shutdown_scriptPath", "") : "";
			String[] params = new String[] { "action", MessageHelper.getOsActionName(data.getAction()), "path", path,
					"delay", MapUtils.getString(map, "shutdown_delayTime"), "duration",
					MapUtils.getString(map, "shutdown_maxExecutionTime") };
			MessageHelper.store(MessageType.SETTING, "message.handleos.title", "message.handleos.detail", params);
		}
		return ok(Boolean.TRUE);
	}

	@Operation(summary = "Set power source API for remote winpower")
	@PostMapping("/api/secure/winpower/push")
	public Object setShutdownData(@RequestBody WinpowerPush data) {
		if (data == null) {
			return fail("Bad request");
		}
		String error = data.getShutdownSettings() != null ? validate(data.getShutdownSettings()) : null;
		if (error != null) {
			return fail(error);
		}
		List<Device> devices = new ArrayList<>();
		if (data.getPowerSource() != null) {
			try {
				Device device = data.getPowerSource();
				// Assert.hasText throws IllegalArgumentException on a blank value; the catch below
				// turns it into a failure carrying the assertion text.
				Assert.hasText(device.getAddress(), "address is required in powerSource");
				String address = MqttUtils.getAddress(device.getAddress(), true);
				if (StringUtils.isBlank(address)) {
					return fail("Invalid address:" + device.getAddress());
				}
				String[] tokens = StringUtils.split(address, ":", 2);
				String port = (tokens.length != 2) ? "443" : tokens[1];
				address = String.format("%s:%s", Context.getContext().get("ip"), port);
				device.setAddress(address);
				device.setType(Constants.DEVICE_WINPOWER);
				Assert.hasText(device.getUuid(), "uuid is required in powerSource");
				Assert.hasText(device.getSn(), "sn is required in powerSource");
				Assert.hasText(device.getModel(), "model is required in powerSource");
				Assert.hasText(device.getName(), "name is required in powerSource");
				Assert.hasText(device.getMqttAuth(), "mqttAuth is required in powerSource");
				devices.add(device);
			} catch (Exception e) {
				return fail(e.getMessage());
			}
		}
		if (!devices.isEmpty()) {
			// Existing devices whose uuid matches a pushed one are dropped from the list; whatever
			// is left is displaced by this push.
			Collection<String> uuids = new HashSet<>();
			for (Device d : devices) {
				uuids.add(d.getUuid());
			}
			List<Device> items = delegator.getDevices();
			Iterator<Device> it = items.iterator();
			while (it.hasNext()) {
				if (uuids.contains(it.next().getUuid())) {
					it.remove();
				}
			}
			if (CollectionUtils.isNotEmpty(items)) {
				// Compares the first displaced device's address with the first pushed one; the
				// worker sets this flag before each commit.
				final boolean sameWinpower = Objects.equals(items.get(0).getAddress(), devices.get(0).getAddress());
				// Runs on a separate thread so the response does not wait. Each displaced device
				// gets commit code 2 and a forced close, then all are removed and a second
				// "powersource" event is fired.
				SpsUtils.getThreadFactory().newThread(new Runnable() {
					@Override
					public void run() {
						for (Device item : items) {
							WinpowerConnector.sameWinpower.set(sameWinpower);
							mqttService.commit(item.getUuid(), 2);
							mqttService.onForceClose(item.getUuid());
						}
						delegator.removeDevices(items);
						EventBus.getInstance().fireEvent("powersource", null, Collections.emptyMap());
					}
				}).start();
			}
			// Saving and notifying happen right away, so the worker's removal may finish before or
			// after this response.
			delegator.saveDevices(devices);
			EventBus.getInstance().fireEvent("powersource", null, Collections.emptyMap()); // Notify settings changes
			// Two entries for the type, plus six for each device: ip, name and segment pairs. For
			// one device that makes eight.
			String[] params = new String[devices.size() * 6 + 2];
			int i = 0;
			params[i++] = "type";
			params[i++] = "Winpower";
			for (Device item : devices) {
				params[i++] = "ip";
				params[i++] = MqttUtils.getAddress(item.getAddress(), false);
				params[i++] = "name";
				params[i++] = item.getName();
				params[i++] = "segment";
				params[i++] = MessageHelper.getSegmentName(item.getSegment());
			}
			MessageHelper.store(MessageType.SETTING, "message.binddevice.title", "message.binddevice.detail", params);
		}
		if (data.getShutdownSettings() != null) {
			// Only action, delay and duration are taken from a pushed setting; the script fields
			// already stored stay as they are.
			Map<String, String> props = delegator.getConfigs();
			ShutdownSettings o = data.getShutdownSettings();
			props.put("shutdown_action", String.valueOf(o.getAction()));
			props.put("shutdown_delayTime", String.valueOf(o.getShutdownDelay()));
			props.put("shutdown_maxExecutionTime", String.valueOf(o.getShutdownDuration()));
			delegator.setConfigs(props);
			// The shutdown-setting message is recorded only when a power source was pushed in the
			// same request.
			if (!devices.isEmpty()) {
				boolean enabled = o.isRunScript();
				String path = enabled ? StringUtils.defaultString(o.getScriptPath()) : "";
				String[] params = new String[] { "action", MessageHelper.getOsActionName(o.getAction()), "path", path,
						"delay", String.valueOf(o.getShutdownDelay()), "duration", String.valueOf(o.getShutdownDuration()) };
				MessageHelper.store(MessageType.SETTING, "message.handleos.title", "message.handleos.detail", params);
			}
		}
		// Fired on every successful push, even with an empty device list.
		EventBus.getInstance().fireEvent("forceconnect", null, devices);
		return ok(Boolean.TRUE);
	}

	@Operation(summary = "Get help text")
	@GetMapping("/api/helptext")
	public Object getHelpText() throws IOException {
		String text = "";
		// Tries web/help_<lang>.md first, then web/help.md, and returns empty text when neither
		// file exists; the language defaults to "en".
		String lang = StringUtils.defaultIfBlank(delegator.getConfig("langCode"), "en");
		File helpfile = new File(SPS.getHome(), String.format("web/help_%s.md", lang));
		File file = new File(SPS.getHome(), String.format("web/help.md", lang));
		if (helpfile.exists()) {
			text = FileUtils.readFileToString(helpfile, StandardCharsets.UTF_8);
		} else if (file.exists()) {
			text = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		}
		return ok(text);
	}

	/**
	 * Builds one UpsEvent from the map, using default state "warning", type "event" and remainTime
	 * 0, and dispatches it for the given device. Returns ok(false) when the device id is unknown.
	 */
	public Object testShutdownCmd(@RequestBody Map<String, String> map) {
		String deviceId = MapUtils.getString(map, "device");
		String state = MapUtils.getString(map, "state", "warning");
		String type = MapUtils.getString(map, "type", "event");
		String reason = MapUtils.getString(map, "reason");
		int remainTime = MapUtils.getIntValue(map, "remainTime");
		Device device = delegator.getDevice(deviceId);
		if (device != null) {
			UpsEvent item = new UpsEvent();
			item.setState(state);
			item.setType(type);
			item.setReason(reason);
			item.setRemainTime(remainTime);
			EventDispatcher.getInstance(mqttService).dispatch(device, Collections.singletonList(item));
			return ok(Boolean.TRUE);
		}
		return ok(Boolean.FALSE);
	}

	/**
	 * With shutdown false, keys starting with "shutdown_" are removed; with true, only those keys
	 * are kept. For {langCode, shutdown_action} with false, only langCode remains.
	 */
	private void filterProperties(Map<?, ?> props, boolean shutdown) {
		Iterator<?> it = props.keySet().iterator();
		while (it.hasNext()) {
			boolean isShutdown = it.next().toString().startsWith(shutdownPrefix);
			if ((shutdown && !isShutdown) || (!shutdown && isShutdown)) {
				it.remove();
			}
		}
	}

	private Map<String, Object> getInternalProps() {
		Map<String, Object> props = new LinkedHashMap<>();
		// Run time is given in whole seconds; 90500 ms becomes 90.
		props.put("upTime", WebContainer.getRunTime() / 1000L);
		props.put("serverTime", DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
		props.put("spsClientId", SpsUtils.getSpsClientId());
		props.put("os_name", StringUtils.lowerCase(SystemUtils.OS_NAME));
		props.put("version", "1.0.0");
		props.put("protectHit", SpsUtils.getProtectHit());
		return props;
	}

	/**
	 * Returns the first error found, or null when the action is 0 to 2, the delay 0 to 1800
	 * seconds, the duration 0 to 600 seconds, and both script fields pass isParamValid.
	 */
	private String validate(ShutdownSettings settings) {
		int val = settings.getAction();
		if (val < 0 || val > 2) {
			return String.format("Invalid action: %d", val);
		}
		val = settings.getShutdownDelay();
		if (val < 0 || val > 1800) {
			return String.format("Invalid delay time '%d' seconds, acceptable range is: 0~1800", val);
		}
		val = settings.getShutdownDuration();
		if (val < 0 || val > 600) {
			return String.format("Invalid duration time '%d' seconds, acceptable range is: 0~600", val);
		}
		if (!SpsUtils.isParamValid(settings.getScriptMemo()) || !SpsUtils.isParamValid(settings.getScriptPath())) {
			return getText("error.param_invalid");
		}
		return null;
	}
}
