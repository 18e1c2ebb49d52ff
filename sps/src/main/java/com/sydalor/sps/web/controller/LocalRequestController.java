/*
 * Serves local debug toggling and a Server-Sent Events channel that pushes application events to
 * browser clients. Subscribers are held in one static map keyed by client name. Entries are added
 * on subscribe and removed by unsubscribe or by the emitter's own timeout and completion
 * callbacks. afterPropertiesSet must run first: it registers the controller on the EventBus so
 * propertyChange receives events, and it starts the heartbeat schedule that calls run().
 * propertyChange turns each event into a JSON text and sends it to every subscriber.
 */
package com.sydalor.sps.web.controller;

import com.alibaba.fastjson.JSONObject;
import com.sydalor.sps.SPS;
import com.sydalor.sps.remote.DeviceData;
import com.sydalor.sps.utils.Context;
import com.sydalor.sps.utils.EventBus;
import com.sydalor.sps.utils.SpsUtils;
import com.sydalor.sps.web.mvc.SpsTokenManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Tag(name="LocalRequestController", description="SSE and local request handler")
@RestController
public class LocalRequestController  extends ControllerSupport implements PropertyChangeListener, InitializingBean, Runnable {
	
	/**
	 * Live emitters keyed by client name, or by the caller's "ip" from Context when no name is
	 * given. It is static so release() can reach it, and concurrent because request threads, the
	 * heartbeat thread and event callbacks all use it.
	 */
	private static Map<String, SseEmitter> clientRefs = new ConcurrentHashMap<>();
	
	
	@Operation(summary = "Enable or disable sps debug mode")
	@GetMapping(path="/api/local/debug")
	public Object doSetDebug() throws IOException {
		
		StringWriter buf = new StringWriter(1024);
		PrintWriter out = new PrintWriter(buf);
		
		// Each call flips the flag. Only the enabling branch appends every JVM system property,
		// one entry per line, to the response text.
		if (SPS.isDebugEnabled()) {
			SPS.debugEnabled = false;
			out.println("SPS debug mode was disabled");
		} else {
			SPS.debugEnabled = true;
			out.println("SPS debug mode was enabled");
			out.println();
			for (Map.Entry<Object,Object> entry : System.getProperties().entrySet()) {
				out.println(entry);
			}
		}
		// Listeners receive the flag value after the flip, so they get true when debug mode was
		// just enabled.
		EventBus.getInstance().fireEvent("debug", null, SPS.isDebugEnabled());
		
		out.flush();
		
		
		return ok(buf.toString());
	}
	
	@Operation(summary = "Subscribe a SSE request")
	@GetMapping(path = "/api/event/subscribe", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public synchronized SseEmitter doSubscribe(@Parameter(description="The client name of SSE", required=false) @RequestParam(name="client", required=false) String client) throws IOException {
        
		if (client == null) {
			client = (String) Context.getContext().get("ip");
		}
		
		// A repeat subscribe returns the stored emitter and sends no second initial message.
		SseEmitter sseEmitter = clientRefs.get(client);
		final String ref = client;
		if (sseEmitter == null) {
			sseEmitter = new SseEmitter();
            // Both callbacks drop the entry, so a later subscribe under the same name builds a
            // fresh emitter instead of reusing a finished one.
            sseEmitter.onTimeout(() -> clientRefs.remove(ref));
            sseEmitter.onCompletion(() -> clientRefs.remove(ref));
            // The first message is sent before the emitter is stored. If it throws IOException,
            // the emitter is never registered and the exception leaves the method.
            sseEmitter.send(SseEmitter.event().data(getMessage("spsState", "running")));
            clientRefs.put(client, sseEmitter);
		}
		
        return sseEmitter;
    }
	
	@Operation(summary = "Unsubscribe a SSE request")
	@GetMapping(path = "/api/event/unsubscribe")
    public String doUnsubscribe(@Parameter(description="The client name of SSE", required=false) @RequestParam(name="client", required=false) String client) {
        
		if (client == null) {
			client = (String) Context.getContext().get("ip");
		}
		
		SseEmitter sseEmitter = clientRefs.get(client);
		// An unknown client is ignored, and the reply is "over" either way.
		if (sseEmitter != null) {
			sseEmitter.complete();
			clientRefs.remove(client);
		}
		
		return "over";
    }
	
	/**
	 * Heartbeat driven by the scheduler: each stored emitter gets an empty message, and a failed
	 * send is swallowed.
	 */
	public void run() {
		for (SseEmitter sseEmitter : clientRefs.values()) {
			try {
				sseEmitter.send("");
			} catch (IOException e) {
				// Ignore it
			}
		}
	}
	
	/**
	 * Completes every stored emitter without removing any entry here.
	 */
	public static void release() {
		for (SseEmitter sseEmitter : clientRefs.values()) {
			sseEmitter.complete();
		}
	}
	
	 /**
	  * Any other event name, and the branches that return early or set no message, send nothing.
	  */
	 public void propertyChange(PropertyChangeEvent evt) {
        String event = evt.getPropertyName();
        String msg = null;
        // The locale is reread from the delegator's "langCode" config, while the broadcast carries
        // the event's new value.
        if ("langCode".equals(event)) {
            Locale locale = SpsUtils.parseLocale(delegator.getConfig("langCode"));
            SPS.setLocale(locale);
            msg = getMessage("langCode", evt.getNewValue());
        } else if ("warning".equals(event)) {
        	JSONObject warning = (JSONObject)evt.getNewValue();
        	// Warnings flagged useTooltip are not broadcast.
        	if (warning.getBooleanValue("useTooltip")) {
        		return;
        	}
        	// Only title and message are forwarded to clients.
        	JSONObject data = new JSONObject();
        	data.put("title", warning.getString("title"));
        	data.put("message", warning.getString("message"));
        	
        	msg = getMessage("warning", data);
        	
        } else if ("deviceChanged".equals(event)) {
        	
        	DeviceData device = (DeviceData) evt.getNewValue();
            // A null device is still broadcast. A non-null device is skipped when the delegator no
            // longer knows its uuid.
            if (device != null && delegator.getDevice(device.getUuid()) == null) {
            	return;
            }
        	msg = getMessage("deviceChanged", evt.getNewValue());
        } else if ("password".equals(event)) {
            // A password change invalidates every token and sends no message.
            SpsTokenManager.invalidateAll();
        } else if ("powersource".equals(event)) {
        	msg = getMessage("powersource", evt.getNewValue());
        }
        
        if (msg != null) {
        	for (Map.Entry<String, SseEmitter> entry : clientRefs.entrySet()) {
        		try {
        			entry.getValue().send(msg);
        		} catch(IOException e) {
        			// Emitters are removed by the callbacks registered in doSubscribe
        		}
			}
        }
       
    }
	 
	/**
	 * Wraps data as a JSON object with keys "event" and "value". For example,
	 * getMessage("powersource", v) gives an object whose event is "powersource" and whose value is
	 * v.
	 */
	private String getMessage(String name, Object data) {
		JSONObject message = new JSONObject();
		message.put("event", name);
		message.put("value", data);
		return message.toJSONString();
	}

	/**
	 * Starts one scheduler thread that calls run() first after 5 seconds and then every 10
	 * seconds.
	 */
	public void afterPropertiesSet() throws Exception {
		EventBus.getInstance().register(null, this);
		Executors.newSingleThreadScheduledExecutor(SpsUtils.getThreadFactory())
		         .scheduleAtFixedRate(this, 5, 10, TimeUnit.SECONDS);
	}

}
