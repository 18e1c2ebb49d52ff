/*
 * Filters the UPS events from each device before they reach ShutdownResponder, and keeps the
 * latest trace per device in the static traceMap, which ShutdownResponder reads through
 * getShutdownTrace. dispatch hands each event to the event-log writer and then to accept. Each
 * accepted event goes on to ShutdownResponder.handle, and for a type 0 cluster device the shutdown
 * delay is first raised to the longest remaining time among the traces. A shutdown passes only
 * once as many devices have sent one as there are active devices. A timed cancel is refused when
 * the device's traced shutdown has already run out.
 */
package com.sydalor.sps.remote;

import com.sydalor.sps.SPS;
import com.sydalor.sps.data.DataDelegator;
import com.sydalor.sps.i18n.I18nFactory;
import com.sydalor.sps.i18n.I18nProvider;
import com.sydalor.sps.model.Device;
import com.sydalor.sps.model.ShutdownSettings;
import com.sydalor.sps.utils.MqttUtils;
import com.sydalor.sps.utils.SpsUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventDispatcher {

	private final static Logger log = LoggerFactory.getLogger(EventDispatcher.class);
	
	/** As singleton */
	private static EventDispatcher instance;
	
	/**
	 * Latest trace per device uuid, in insertion order; besides shutdowns from active devices it
	 * holds entries with reason "unconnected" or "outputoff" for devices found inactive.
	 */
	private static final Map<String, EventTrace> traceMap = Collections.synchronizedMap(new LinkedHashMap<String, EventTrace>());

	/** Reject cancel events once the shutdown countdown has finished */
	protected static boolean rejectCancel = false;

	/** Trigger by device uuid */
	private final Collection<String> triggered = Collections.synchronizedSet(new HashSet<>());
	
	/** Shutdown log by address and event reason */
	private final Collection<String> lifecycle = Collections.synchronizedSet(new HashSet<>(100));
	
	private final MqttService mqttService;

	/**
	 * Only the first call creates the instance, so the MQTT service passed on later calls is
	 * ignored; traceMap doubles as the lock.
	 */
	public static EventDispatcher getInstance(MqttService mqttService) {
		synchronized (traceMap) {
			if (null == instance) {
				instance = new EventDispatcher(mqttService);
			}
			return instance;
		}
	}

	private EventDispatcher(MqttService mqttService) {
		this.mqttService = mqttService;
	}

	public boolean accept(Device device, UpsEvent event) {
		if ("shutdown".equals(event.getState())) {
			// accept only once all active devices have triggered
			triggered.add(device.getUuid());
			List<Device> devices = DataDelegator.getDelegator().getDevices();
			int active = 0;
			for (Device o : devices) {
				if (!this.isActive(o)) {
					continue;
				}
				if (o.getUuid().equals(device.getUuid())) {
					traceMap.put(device.getUuid(), new EventTrace(device, event));
				}
				active++;
			}
			// The sender is counted even if it is not active itself. Example: three devices, two
			// active; the first shutdown gives 1 < 2 and is held back, the second gives 2 and
			// passes.
			if (triggered.size() < active) {
				return false;
			}
		}
		if (!rejectCancel && "cancel".equals(event.getState())) {
			EventTrace traced = traceMap.get(device.getUuid());
			// A cancel with no remaining time always clears the device's state; a timed cancel is
			// refused when the traced shutdown's own remaining time has elapsed. Once rejectCancel
			// is set, cancels pass without clearing anything.
			boolean immediateCancel = event.getRemainTime() <= 0;
			if (!immediateCancel && traced != null && "shutdown".equals(traced.getEvent().getState())
					&& traced.isExpired()) {
				return false;
			}
			// Clearing both means this device must send a shutdown again before it counts.
			triggered.remove(device.getUuid());
			traceMap.remove(device.getUuid());
		}
		return true;
	}
	
	public static Collection<EventTrace> getShutdownTrace() {
		return traceMap.values();
	}
	
	public static void clearTrace() {
		traceMap.clear();
	}

	/**
	 * Besides answering, records why an inactive device is skipped, replacing any earlier trace
	 * for it.
	 */
	private boolean isActive(Device o) {
		DeviceData data = mqttService.getData(o.getUuid());
		if (data == null) {
			traceMap.put(o.getUuid(), new EventTrace(o, "unconnected"));
			return false;
		}
		if (data.getState() == MqttConnector.CONNECTED && data.getMode() == 1) {
			traceMap.put(o.getUuid(), new EventTrace(o, "outputoff"));
			return false;
		}
		return true;
	}

	public synchronized void dispatch(Device device, List<UpsEvent> events) {
		ShutdownSettings settings = SpsUtils.getShutdownSettings();
		UpsEvent lastEvent = null;
		Device target = device;
		boolean accepts = false;
		for (UpsEvent event : events) {
			lastEvent = event;
			addShutdownLog(device, event, settings);
			if (accept(device, event)) {
				accepts = true;
				// use the longest remaining time in the cluster
				if (0 == device.getType() && "shutdown".equals(event.getState())) {
					int remainTime = event.getRemainTime();
					if (device.isCluster()) {
						// Example: this event says 120 s while a trace recorded 300 s twenty
						// seconds ago now gives 280, so the delay becomes 280. Traces of inactive
						// devices give 0 and never win.
						for (EventTrace item : traceMap.values()) {
							int t = item.getRemainTime();
							if (t > remainTime) {
								remainTime = t;
								// The device with the longest remaining trace time replaces the
								// caller's device for handle and for handleEvent below; later
								// events of the batch are still accepted for the caller's device.
								target = item.getDevice();
							}
						}
					}
					settings.setShutdownDelay(remainTime);
				}
				ShutdownResponder.handle(target, event, this.mqttService, settings);
				continue;
			}
			if ("shutdown".equals(event.getState())) {
				continue;
			}
		}
		// Runs once per batch when any event passed, always with the batch's last event, even if
		// that one was refused.
		if (lastEvent != null && accepts) {
			mqttService.handleEvent(target, lastEvent);
		}
	}
	
	/**
	 * Appends a "started" line to log/event.log per reason and address the first time a
	 * zero-remaining-time event reports it, and an "ended" line per reason on cancel, which also
	 * forgets the pair. An event without reasons always writes one "Shutdown timer" line. Write
	 * errors are only logged.
	 */
	private synchronized void addShutdownLog(Device device, UpsEvent event, ShutdownSettings settings) {
		String ip = MqttUtils.getAddress(device.getAddress(), false);
		String[] reasons = StringUtils.isBlank(event.getReason()) ? new String[0]
				: StringUtils.split(event.getReason(), ",");
		boolean isCancel = "cancel".equals(event.getState());
		File file = new File(SPS.getWorkBase(), "log/event.log");
		String format = "%s - [%s]Event %s: %s";
		PrintWriter writer = null;
		try {
            I18nProvider i18n = I18nFactory.getI18nProvider();
            String time = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
            String flag = isCancel ? "ended" : "started";
			writer = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
			for (String reason : reasons) {
				String key = ip + reason;
				if (isCancel) {
					lifecycle.remove(key);
				} else {
					// Timed events are not logged per reason, and a repeated reason for the same
					// address is logged once until a cancel clears it.
					if (event.getRemainTime() > 0 || lifecycle.contains(key)) {
						continue;
					}
					lifecycle.add(key);
				}
				writer.println(String.format(format, time, ip, flag,
						i18n.getText(reason, Locale.ENGLISH)));
			}
			if (reasons.length == 0) {
			    writer.println(String.format(format, time, ip, flag, "Shutdown timer"));
			}
			writer.flush();
		} catch (IOException e) {
			log.error("Failed to write event log to file event.log");
		} finally {
			MqttUtils.closeQuietly(writer);
		}
	}


}
