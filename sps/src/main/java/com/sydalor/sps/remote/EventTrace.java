/*
 * Pairs a device with an event and the moment the pair was created, so its remaining time can be
 * counted down from that moment; EventDispatcher keeps one per device.
 */
package com.sydalor.sps.remote;

import com.sydalor.sps.Constants;
import com.sydalor.sps.message.MessageHelper;
import com.sydalor.sps.model.Device;
import com.sydalor.sps.utils.MqttUtils;

import java.util.Date;

public class EventTrace {
    
    private final Device device;
    private final UpsEvent event;
    private Date traced = new Date();
    
    public EventTrace(Device device, UpsEvent event) {
        this.device = device;
        this.event = event;
    }
    
    /**
     * Builds an event with only the reason and zero remaining time, setting no state, so such a
     * trace counts as expired almost at once.
     */
    public EventTrace(Device device, String reason) {
        this(device, create(reason));
    }

    public Device getDevice() {
        return device;
    }
    
    public UpsEvent getEvent() {
        return event;
    }
    
    public String getAddress() {
        return MqttUtils.getAddress(device.getAddress(), false);
    }
    
    public String getReason() {
        return event.getReason();
    }
    
    /**
     * Example: 120 s recorded 45.7 s ago gives 120 - 45 = 75. The result stops at 0, and
     * non-positive times are returned unchanged.
     */
    public int getRemainTime() {
        int t = event.getRemainTime();
        if (t > 0) {
            long duration = System.currentTimeMillis() - traced.getTime();
            t = Math.max(0, t - (int)(duration / 1000));
        }
        return t;
    }
    
    public String getSegmentName() {
        if (device.getType() == Constants.DEVICE_WINPOWER && device.isCluster()) {
                return "word.none";
        }
        return MessageHelper.getSegmentName(device.getSegment());
    }
    
    /**
     * With zero remaining time, any elapsed millisecond makes the trace expired.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() > (traced.getTime() + event.getRemainTime() * 1000);
    }
    
    private static UpsEvent create(String reason) {
        UpsEvent event = new UpsEvent();
        event.setReason(reason);
        event.setRemainTime(0);
        return event;
    }

}
