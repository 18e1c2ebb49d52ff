/*
 * Runs the operating-system shutdown countdown as one background task at a time. In handle, a
 * shutdown event starts a task when none is running or moves the running countdown's end. A cancel
 * interrupts the task, and any other event with a reason only shows a warning. The task counts
 * down second by second with warnings, then notifies the MQTT service, optionally runs the user
 * script and performs the configured action. The static lock guards instance, process and the
 * cancelled flag.
 */
package com.sydalor.sps.remote;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sydalor.sps.SPS;
import com.sydalor.sps.data.DataDelegator;
import com.sydalor.sps.i18n.I18nFactory;
import com.sydalor.sps.i18n.I18nProvider;
import com.sydalor.sps.message.MessageHelper;
import com.sydalor.sps.message.MessageType;
import com.sydalor.sps.model.Device;
import com.sydalor.sps.model.ShutdownSettings;
import com.sydalor.sps.utils.EventBus;
import com.sydalor.sps.utils.MqttUtils;
import com.sydalor.sps.utils.ScriptRunner;
import com.sydalor.sps.utils.SpsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShutdownResponder implements Callable<Void> {
	
	private final static Logger log = LoggerFactory.getLogger(ShutdownResponder.class);

	/**
	 * Shared by all events: instance is the responder of the current countdown and process is its
	 * task; both are replaced only under lock.
	 */
	private final static Object lock = new Object(); 
	private static Future<Void> process;
	private static ShutdownResponder instance;
	
	private final I18nProvider i18n = I18nFactory.getI18nProvider();
    private final Device device;
    private final UpsEvent event;
    private final MqttService mqttService;
    private final ShutdownSettings settings;
    /**
     * Absolute end of the countdown in epoch milliseconds; volatile because handle moves it while
     * the loop in call reads it.
     */
    private volatile long countdownAt;
    private boolean cancelled;
    /**
     * Set only when the action is not 0, so a responder with no action never counts as busy.
     */
    private volatile boolean busy;
	
	public static void handle(Device device, UpsEvent event, MqttService mqttService, ShutdownSettings settings) {
		synchronized(lock) {
			if ("shutdown".equals(event.getState())) {
				// Example: a countdown ending at now + 100 s and a new delay of 110 s differ by 10
				// s, so the end moves; a delay of 103 s differs by 3 s and is ignored.
				if (isBusy() && instance != null) {
					long countdownAt = settings.getShutdownDelay() * 1000 + System.currentTimeMillis();
					if (Math.abs(instance.countdownAt - countdownAt) > 5000) {
						instance.countdownAt = countdownAt;
					}
				} else if (process == null || process.isDone()) {
					ShutdownResponder responder = new ShutdownResponder(device, event, mqttService, settings);
					// The first warning is shown here with the full delay, which is why call skips
					// its first round.
					responder.showWarning(settings.getShutdownDelay());
					instance = responder;
					process = SPS.getTaskRunner().submit(responder);
					writeShutdownLog(settings, true);
				}
			} else {
                if ("cancel".equals(event.getState()) && instance != null) {
					// Interrupting the task ends its sleep; setting cancelled also stops call at
					// its next check.
					if (process != null && !process.isDone()) {
						process.cancel(true);
						instance.cancelled = true;
						mqttService.onShutdown(null);
						writeShutdownLog(settings, false);
					}
					instance = null;
					process = null;
				}
				// Every non-shutdown event, cancel included, gets a throwaway responder used only
				// to show its warning.
				ShutdownResponder responder = new ShutdownResponder(device, event, mqttService, settings);
				if (event.getReason() != null) {
					responder.showWarning(event.getRemainTime());
				}
			}
		}
	}

    private static void writeShutdownLog(ShutdownSettings settings, boolean fire) {
        int index = 0;
        // Only actions 1 and 2 are logged; any other value maps to index 0 and writes nothing.
        if (1 == settings.getAction() || 2 == settings.getAction()) {
            index = settings.getAction();
        }
        String[] actions = new String[] {"No Action", "shutdown", "hibernate"};
        String message;
        if (fire) {
            message = "Shutdown os with action '%s' in %ds";
        } else {
            message = "Cancel shutdown os with action '%s'";
        }
        if (index > 0) {
            log.info(String.format(message, actions[index], settings.getShutdownDelay()));
        }
    }
	
	public static boolean isBusy() {
		synchronized(lock) {
		    if (instance == null || !instance.busy) {
		        return false;
		    }
            return true;
        }
	}
	
	/**
	 * Answers from the traces alone: true while any traced shutdown still has time left, whether
	 * or not a task is running.
	 */
	public static boolean isActive() {
        Collection<EventTrace> shutdownTrace = EventDispatcher.getShutdownTrace();
        for (EventTrace item : shutdownTrace) {
            if ("shutdown".equals(item.getEvent().getState()) && !item.isExpired()) {
                return true;
            }
        }
        return false;
	}
	
    private ShutdownResponder(Device device, UpsEvent event, MqttService mqttService, ShutdownSettings settings) {
        this.device = device;
        this.event = event;
        this.mqttService = mqttService;
        this.settings = settings;
        this.countdownAt = 0;
    }
	
	private boolean isCancelled() {
		synchronized(lock) {
			return cancelled;
		}
	}

	@Override
	public Void call() {
		int delay = settings.getShutdownDelay();
		long now = System.currentTimeMillis();

		this.countdownAt = now + delay * 1000;
		if (settings.getAction() != 0) {
		    this.busy = true;
		    for (int round = 0;; round++) {
		        // show warning: every second up to 10s, every 5s below 60s, every 10s above; the
		        // first round's warning was already shown by handle
		        int t = (int) ((countdownAt - now) / 1000);
		        if (round > 0 && (t > 10 ? (t < 60 ? t % 5 == 0 : t % 10 == 0) : true)) {
		            showWarning(t);
		        }

		        try {
		            Thread.sleep(1000);
		        } catch (InterruptedException e) {
		            // An interrupt from a cancel ends the task at once, skipping the action and
		            // leaving instance for handle to clear.
		            return null;
		        }
		        now = System.currentTimeMillis();
		        if (isCancelled() || now >= countdownAt) {
		            // Set whether the loop ended by cancel or by reaching the end, so
		            // EventDispatcher stops clearing traces on later cancels.
		            EventDispatcher.rejectCancel = true;
		            break;
		        }	
		    }	
		}

		// With action 0 the loop is skipped and this runs at once: no MQTT notice, then the script
		// and performAction, which then only stores the message.
		if (!isCancelled()) {
		    if (settings.getAction() != 0) {
		        mqttService.onShutdown(Boolean.TRUE);
		    }
			if (settings.isRunScript()) {
				// maxTimeToRun = duration - max(20s, duration / 3), at least 10s
				int t = settings.getShutdownDuration();
				// Example: 90 s gives 90 - 30 = 60, 30 s gives 30 - 20 = 10, and 15 s gives -5,
				// raised to 10.
				t = Math.max(t - (int) Math.max(20, 1.0 * t / 3), 10);
				runScript(t);
			}
			performAction();
		}
		// Clearing instance makes isBusy false and lets handle start a new countdown once process
		// is done.
		synchronized (lock) {
		    instance = null;
		}
		return null;
	}
	
    private void performAction() {
        final int action = settings.getAction();
        final Collection<EventTrace> shutdownTrace = EventDispatcher.getShutdownTrace();
        // Six header slots plus ip, cause and segment pairs for each trace, in traceMap order;
        // causes are message keys, not translated text.
        final String[] args = new String[6 * shutdownTrace.size() + 6];
        final String[] header = new String[] { "type", SpsUtils.getDeviceType(device.getType()),
                "action", MessageHelper.getOsActionName(action),
                "scriptPath", StringUtils.defaultString(settings.getScriptPath()) };
        System.arraycopy(header, 0, args, 0, header.length);
        int i = header.length; 
        for (EventTrace item : shutdownTrace) {
            args[i++] = "ip";
            args[i++] = item.getAddress();
            args[i++] = "cause";
            args[i++] = item.getReason() == null ? "word.none"
                    : getAllReasons(item.getReason(), SPS.getLocale(), true);
            args[i++] = "segment";
            args[i++] = item.getSegmentName();
        }
        MessageHelper.store(MessageType.EVENT, 
                "message.shutdown.title", "message.shutdown.detail", args);
        
        final String[] actions = new String[] {"No Action", "shutdown", "hibernate"};
        final String message = String.format("Shutdown os with action '%s'..", actions[action]);
        log.info(message);
        if (action == 0) {
        	return;
        }
        // publish
        mqttService.onShutdown(Boolean.FALSE);
        // The protect counter is raised before the OS is asked to act.
        DataDelegator.getDelegator().setConfig("protectHit", String.valueOf(SpsUtils.getProtectHit() + 1));
        // On macOS the action code goes to the event bus; elsewhere action 1 shuts the OS down and
        // 2 suspends it.
        if (SystemUtils.IS_OS_MAC) {
            EventBus.getInstance().fireEvent("shutdown", null, action);
        }
        else {
            if (1 == action) {
                ScriptRunner.shutdownOs();
            }
            else if (2 == action) {
                ScriptRunner.suspendOs();
            }
        }
    }

    /**
     * Builds a localized title and message from the event state, type, reasons, time and address.
     * It then fires a "warning" event with both and shows the message; nothing happens when the
     * action is 0.
     */
    private void showWarning(int remainTime) {
        final int shutdownAction = settings.getAction();
        if (0 == shutdownAction) {
            return;
        }
        final Locale locale = SystemUtils.IS_OS_LINUX? LocaleUtils.toLocale("en") : SPS.getLocale();
        final String action = i18n.getText(MessageHelper.getOsActionName(shutdownAction), locale);
		final String title = i18n.getText(String.format("event.%s.title", this.event.getState()), locale, action);
        final String type = i18n.getText(MessageHelper.getEventName(event.getType()), locale);
		final String reason = event.getReason() == null? i18n.getText("word.none", locale) : getAllReasons(event.getReason(), locale, false);
        final String ip = MqttUtils.getAddress(device.getAddress(), false);
        String mkey = String.format("event.%s.message", this.event.getState()); 
        // Timed shutdowns use the countdown message, or its short form when there is no reason;
        // timed warnings use their own countdown message; everything else uses
        // event.<state>.message.
        if (remainTime > 0) {
            if ("shutdown".equals(this.event.getState())) {
                mkey = "event.shutdown.countDownMessage";
                if (this.event.getReason() == null) {
                    mkey = "event.shutdown.countDownShortMessage";
                }
            }
            else if ("warning".equals(this.event.getState())) {
                mkey = "event.warning.countDownMessage";
            }
        }
		Object time = remainTime;
		// Example: 150 gives "2m 30s", 120 gives the minutes text with "2", and 60 or less uses
		// the seconds text.
		if (remainTime > 60) {
		    if (remainTime % 60 == 0) {
		        time = i18n.getText("word.minutes", locale, String.valueOf(remainTime / 60));
		    }
		    else {
		        time = String.format("%dm %ds", remainTime / 60, remainTime % 60);
		    }
		}
		else {
		    time = i18n.getText("word.seconds", locale, String.valueOf(remainTime));
		}
		String message = i18n.getText(mkey, locale, type, reason, time, action, ip);
		if (SPS.isDebugEnabled()) {
		    String actionName = shutdownAction == 1? "shutdown" : "hibernate";
		    // The debug line is always English with raw seconds; any action other than 1 is named
		    // hibernate.
		    String info = i18n.getText(mkey, Locale.ENGLISH, type, reason, remainTime + "s", actionName, ip);
		    log.info(info);
		}
		// save event notification
		JSONObject data = new JSONObject();
		data.put("title", title);
		data.put("message", message);
		data.put("message_key", mkey);
		// The event and reason arguments are message keys rather than the translated texts used in
		// message.
		data.put("message_args", new JSONArray(Arrays.asList(
		        MessageHelper.getEventName(event.getType()),
                (reason == null)? "" : getAllReasons(event.getReason(), locale, true),
                time,
                MessageHelper.getOsActionName(shutdownAction),
                ip)));
        EventBus.getInstance().fireEvent("warning", null, data);
        // show message
		SPS.showMessage(title, message, null);
	}
	
    /*
     * Runs the configured script. On Windows outside the service it is handed
     * over via the event bus, then waits until the script log can be locked.
     */
    private void runScript(int maxTimeToRun) {
    	if (!settings.isRunScript()) {
    		return;
    	}
        final String remoteType = SpsUtils.getDeviceType(device.getType());
        final String remoteHost = MqttUtils.getAddress(device.getAddress(), false);
        final String reason = event.getReason() == null? null : getAllReasons(event.getReason(), SPS.getLocale(), false);
        final String description = String.format("    %s: ip=%s, uuid=%s, event=%s", 
                    remoteType, remoteHost, device.getUuid(), reason);

		final String scriptPath = settings.getScriptPath();
		if (SystemUtils.IS_OS_WINDOWS && settings.isNotService()) {
            Map<String, Object> data = new LinkedHashMap<>();
			data.put("scriptFile", scriptPath);
            data.put("description", description);
            EventBus.getInstance().fireEvent("script", null, data);
			File scriptLogFile = new File(SPS.getHome(), "log/script.log");
			FileOutputStream output = null;
			FileLock lock = null;
            // Waits up to maxTimeToRun rounds, sleeping two seconds before the first try and one
            // before each later one. A round succeeds once the append stream on script.log can be
            // locked, and each round releases the lock and closes the stream.
            for (int i = 0; i < maxTimeToRun; i++) {
            	try {
            	    Thread.sleep(i == 0 ? 2000 : 1000);
                    output = new FileOutputStream(scriptLogFile, true);
                    lock = output.getChannel().tryLock();
                    if (lock == null) {
                        continue;
                    }
                    break;
                } catch (Exception e) {
                    // retry on the next round
                } finally {
                    try { lock.close(); } catch (Exception e) {}
                    MqttUtils.closeQuietly(output);
                }
            }
		}
		else {
		    // Elsewhere, the script is located from the configured path and run here, limited to
		    // maxTimeToRun.
		    final File scriptFile = ScriptRunner.findScript(scriptPath);
            ScriptRunner.runScript(scriptFile, description, maxTimeToRun);
		}
    }

    /**
     * Splits the comma-separated reasons and maps each to its message key, translating it unless
     * onlyKey, then joins them with commas; a null reason gives an empty string.
     */
    private String getAllReasons(String reason, Locale locale, boolean onlyKey) {
        String[] items = StringUtils.split(reason, ",");
        if (items == null) {
            return "";
        }
        for (int i = 0; i < items.length; i++) {
            if (onlyKey) {
                items[i] = MessageHelper.getReasonName(items[i]);
            }
            else {
                items[i] = i18n.getText(MessageHelper.getReasonName(items[i]), locale);
            }
        }
        return StringUtils.join(items, ",");
    }
	
}
