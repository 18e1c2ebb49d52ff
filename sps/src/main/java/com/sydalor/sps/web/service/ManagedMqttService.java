/*
 * MQTT service contract adding device discovery and connection checks.
 */
package com.sydalor.sps.web.service;

import com.sydalor.sps.remote.MqttService;

public interface ManagedMqttService extends MqttService {
    void checkMqttDevices();

    void checkMqttConnections();
}
