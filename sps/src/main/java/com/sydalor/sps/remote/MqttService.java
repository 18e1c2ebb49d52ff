/*
 * Service over all device connections, keyed by uuid. ShutdownResponder calls onShutdown with null
 * on a cancel, TRUE when the countdown ends and FALSE just before the OS action.
 */
package com.sydalor.sps.remote;

import com.sydalor.sps.model.Device;

import java.util.List;
import java.util.Properties;

public interface MqttService {
	
	Device getDevice(String uuid);

    DeviceData getData(String uuid);

    List<DeviceData> findDevices(boolean rescan,  String... expressions);
    
    void onConnected(String uuid);
    
    void onDisconnected(String uuid);
    
    void onForceClose(String uuid);
    
    void onDataReceived(String uuid, int topic, Object data);
    
    void onShutdown(Boolean force);

    void commit(String uuid, int action);
    
    String getMqttAuth(String uuid, String username, String password);
    
    MqttConnector getConnector(String uuid);
    
    Properties getMqttProperties();

    void handleEvent(Device device, UpsEvent lastEvent);
}
