package com.sydalor.sps.remote;

import lombok.Data;

/**
 * UPS 电力事件。
 */
@Data
public class UpsEvent {
    private String type;
    /** shutdown, warning or cancel */
    private String state;
    /** comma-separated reason codes */
    private String reason;
    /** seconds */
    private int remainTime;
}
