/*
 * One UPS device as bound by the service: identity, model and serial, network address, the
 * segments it offers and the single segment bound.
 */
package com.sydalor.sps.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 电源设备（分段）。属性名即 t_device 表的字段名。
 */
@Data
@Schema(description = "The power source device")
public class Device {
    private Integer id;
    @Schema(description = "The uuid of the device")
    private String uuid;
    @Schema(description = "The device type: 0-NMC, 1-Winpower")
    private int type;
    private String name;
    private String model;
    private String sn;
    @Schema(description = "The mqtt address of the device, ip:port")
    private String address;
    private String hostname;
    @Schema(description = "The output segment bound by SPS")
    private int segment;
    @Schema(description = "The output segments the device offers")
    private int[] segments;
    private boolean cluster;
    private String mqttAuth;
}
