/*
 * Contract for one device's MQTT connection, with integer codes for message topics, connection
 * states and commit actions; EventDispatcher compares a device's data state against CONNECTED.
 */
package com.sydalor.sps.remote;

import org.eclipse.paho.client.mqttv3.MqttClient;

public interface MqttConnector {
	
	static final int T_SEND_SETTING   = 0;
	static final int T_RECEIVE_MEASURE   = 1;
	static final int T_RECEIVE_EVENT     = 2;
	static final int T_RECEIVE_SETTING  = 3;
	
	static final int UNCONNECTED = 0;
	static final int CONNECTED   = 1;
	static final int INTERRUPTED = 2;
	
	static final int ACTION_INIT   = 0;
	static final int ACTION_BIND   = 1;
	static final int ACTION_UNBIND = 2;
	static final int ACTION_UPDATE = 3;
	
	MqttSetup getMqttSetup();
    
    MqttClient getMqttClient();
    
    boolean isConnected();
    
    void close();
    
    boolean connect();
    
    void onConnected();

    void onShutdown(Boolean force);

    void commit(int action);
}
