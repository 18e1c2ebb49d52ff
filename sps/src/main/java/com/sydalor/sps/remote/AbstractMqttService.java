/*
 * Finds remote power-management devices on the network, keeps their live state and one MQTT
 * connector per device, and routes connector callbacks into abstract hooks for subclasses.
 * Detection probes each IP by HTTP and then by UDP. Each answer passes through postDiscovered,
 * which deletes stored Winpower devices at that IP that no longer answer and merges the rest into
 * the in-memory data map through onDetected. getConnector creates connectors lazily, and only for
 * uuids already in the data map, so a device must be detected or registered with onDetected before
 * it can connect. onDataReceived dispatches by topic to measurement, event and setting handling; a
 * setting push can delete a stored device, close its connection and report power-source or
 * shutdown-setting changes.
 */
package com.sydalor.sps.remote;

import com.sydalor.sps.Constants;
import com.sydalor.sps.data.DataDelegator;
import com.sydalor.sps.data.Delegator;
import com.sydalor.sps.message.MessageHelper;
import com.sydalor.sps.message.MessageType;
import com.sydalor.sps.model.Device;
import com.sydalor.sps.model.ShutdownSettings;
import com.sydalor.sps.remote.connector.NmcConnector;
import com.sydalor.sps.remote.connector.WinpowerConnector;
import com.sydalor.sps.utils.CollectionUtils;
import com.sydalor.sps.utils.EventBus;
import com.sydalor.sps.utils.MqttUtils;
import com.sydalor.sps.utils.ServiceDetector;
import com.sydalor.sps.utils.SpsUtils;
import com.sydalor.sps.web.form.WinpowerPush;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;

public abstract class AbstractMqttService implements MqttService {

    /**
     * Stored Device records and configuration live behind this delegator, while the two maps below
     * hold only in-memory detection and connection state, so a uuid can be present in one and
     * absent from the other.
     */
    protected final Delegator delegator = DataDelegator.getDelegator();
    
	/*
	 * 设备已探测资料
	 * Key - uuid
	 * Value - DeviceData on found
	 */
	private final Map<String, DeviceData> mDatas = Collections.synchronizedMap(new LinkedHashMap<String, DeviceData>());

	/*
	 * MQTT Connectors
	 * Key - uuid
	 * Value - MQTT connector
	 */
	private final Map<String, MqttConnector> mConnectors = Collections.synchronizedMap(new LinkedHashMap<String, MqttConnector>());
	
	/**
	 * Pool used only for multi-IP scans; each such scan shuts down any pool left from an earlier
	 * scan and creates a fresh one.
	 */
	private ExecutorService detectExecutor = null;
	
    @Override
    public Device getDevice(final String uuid) {
    	return delegator.getDevice(uuid);
    }
    
	@Override
	public DeviceData getData(String uuid) {
		return getDataMap().get(uuid);
	}

	/**
	 * 取得设备已探测资料
	 * Key - uuid
	 * Value - DeviceData
	 */
	protected Map<String, DeviceData> getDataMap() {
		return mDatas;
	}

	/**
	 * 取得设备连接器集合
	 * Key - uuid
	 * Value - MQTT connector
	 */
	protected Map<String, MqttConnector> getConnectorMap() {
		return mConnectors;
	}
	
    /**
     * Expands every local subnet reported by ServiceDetector into single addresses and probes them
     * all.
     */
    protected List<DeviceData> getDevices() {
    	List<String> subnets = ServiceDetector.getLocalSubnets();
    	Iterator<String> ipIterator = MqttUtils.ipIterator(subnets.toArray(new String[subnets.size()]));
    	Collection<String> ips = CollectionUtils.convertCollection(ipIterator, String.class);
    	return detectDevices(ips);
    }
    
	/**
	 * Results are keyed by uuid, so a device answering at two addresses appears once, keeping the
	 * entry from the later future in task order. Any exception is swallowed and the devices
	 * gathered so far are returned.
	 */
	protected List<DeviceData> detectDevices(Collection<String> ips) {
    	Map<String, DeviceData> results = new LinkedHashMap<String, DeviceData>();
        try {
        	if(CollectionUtils.isNotEmpty(ips)) {
        		final DeviceDetector byHttp = new DeviceDetector("http");
        		final DeviceDetector byUdp = new DeviceDetector("udp");
        		// A single address is probed on the caller's thread, without a pool.
        		if(ips.size()==1) {
        			final String ip = ips.iterator().next();
        			
        			List<DeviceData> detected = byHttp.detect(ip);
        			// Only null from HTTP triggers the UDP probe; an empty list counts as an
        			// answer with no devices.
        			if(detected==null) {
        				detected = byUdp.detect(ip);
        			}
        			
        			// postDiscovered never returns null, so no check is needed here.
        			for(DeviceData device : postDiscovered(ip, detected)) {
        				results.put(device.getUuid(), device);
        			}
        		} else if(ips.size()>1) {
        			if(detectExecutor!=null) {
        				try {
        					detectExecutor.shutdown();
        				} catch(Exception ignored) {}
        				detectExecutor = null;
        			}
        			
        			Collection<Callable<List<DeviceData>>> tasks = new ArrayList<Callable<List<DeviceData>>>(ips.size());
        			for(final String ip : ips) {
        				tasks.add(new Callable<List<DeviceData>>() {
							public List<DeviceData> call() throws Exception {
			        			List<DeviceData> detected = byHttp.detect(ip);
			        			if(detected==null) {
			        				detected = byUdp.detect(ip);
			        			}
			        			return postDiscovered(ip, detected);
							}
        				});
        			}
            		// Pool size is capped at 50: a /24 subnet with 254 addresses runs on 50
            		// threads, while 3 addresses use 3.
            		detectExecutor = Executors.newFixedThreadPool(Math.min(50, ips.size()), SpsUtils.getThreadFactory(true));
        			// invokeAll blocks until every probe has finished or failed.
        			List<Future<List<DeviceData>>> futureTasks = detectExecutor.invokeAll(tasks);
        			List<DeviceData> detected = null;
        			for(Future<List<DeviceData>> futureTask : futureTasks) {
        				// get rethrows a failed probe's exception wrapped. That jumps to the outer
        				// catch, skipping the remaining futures and the shutdown below, so the
        				// pool stays until the next multi-IP scan replaces it.
        				detected = futureTask.get();
        				if(detected==null) {
        					continue;
        				}
        				for(DeviceData device : detected) {
        					results.put(device.getUuid(), device);
        				}
        			}
        			// Shut down the ExecutorService
        			try {
        				detectExecutor.shutdown();
        			} catch(Exception ignored) {}
        			detectExecutor = null;
        		}
        	}
        } catch (Exception ignored) {
        }
        return new ArrayList<DeviceData>(results.values());
	}
	
	@Override
	public List<DeviceData> findDevices(boolean rescan, String... expressions) {
		// rescan probes only the addresses expanded from the given expressions; otherwise every
		// local subnet is scanned. Both paths probe the network and neither uses cached data.
		if(rescan) {
	    	Iterator<String> ipIterator = MqttUtils.ipIterator(expressions);
	    	Collection<String> ips = CollectionUtils.convertCollection(ipIterator, String.class);
	    	return detectDevices(ips);
		} else {
			return getDevices();
		}
	}
	
	/**
	 * Expects the uuid to be in the data map, which holds for connector callbacks because
	 * connectors are created only for detected uuids.
	 */
	@Override
	public void onConnected(String uuid) {
		DeviceData data = getData(uuid);
		// Fire changed device to data list (1 = connected)
		data.setState(MqttConnector.CONNECTED);
		// Store a connected message
		String type = SpsUtils.getDeviceType(data.getType());
		String ip = MqttUtils.getAddress(data.getAddress(), false);
        MessageHelper.store(MessageType.REMOTE, "message.connected.title",
        		"message.connected.detail", new String[] {"ip", ip, "uuid", data.getUuid(), "type", type});
        // Notify data update to Web Browser
        EventBus.getInstance().fireEvent("deviceChanged", null, data);
	}

	@Override
	public void onDisconnected(String uuid) {
		DeviceData device = getData(uuid);
		// Fire changed device state to data list (2 = disconnected)
		device.setState(MqttConnector.INTERRUPTED);
		// Protection is cleared on disconnect; DefaultMqttService checks this flag on other NMC
		// devices when one drops.
		device.setHasProtection(false);
		EventBus.getInstance().fireEvent("deviceChanged", null, device);
	}

	@Override
	public void onDataReceived(String uuid, int topic, Object result) {
		// Topics other than measure, event and setting are ignored.
		if(topic==MqttConnector.T_RECEIVE_MEASURE){
			onReceiveMeasure(getData(uuid));
		} else if(topic==MqttConnector.T_RECEIVE_EVENT){
			Device device = getDevice(uuid);
			if(device!=null) {
				@SuppressWarnings("unchecked")
				List<UpsEvent> events = (List<UpsEvent>) result;
				onReceiveEvents(device, events);
			}
		} else if(topic==MqttConnector.T_RECEIVE_SETTING) {
			Device item = getDevice(uuid);
			DeviceData data = getData(uuid);
			if(data.getType()==Constants.DEVICE_WINPOWER){
				// Winpower 推送的供电来源及关机设定
				WinpowerPush settings = (WinpowerPush) result;
				Device newItem = settings.getPowerSource();
				// The pushed source is missing or belongs to another uuid, so the stored record
				// for this uuid is deleted and its connection closed.
				if(newItem==null || !Objects.equals(newItem.getUuid(), uuid)){
					if(item!=null) delegator.removeDevices(Collections.singletonList(item));
					MqttConnector connector = getConnector(uuid);
					// Unbind is sent only when the source was cleared outright and the connector
					// is not currently connected.
					if(newItem==null && connector!=null && !connector.isConnected()) {
						connector.commit(MqttConnector.ACTION_UNBIND);
					}
					onForceClose(uuid);
				}
				if(settings.getShutdownSettings()!=null) {
					onShutdownSettingChange(settings.getShutdownSettings());
				}
				// For a stored device this runs even when the source is unchanged. The subclass
				// decides whether anything changed.
				if(item!=null) onPowerSourceChange(item, newItem);
		    }else if(data.getType()==Constants.DEVICE_NMC){
		    	// 由 NMC 收到关机设定时
		    	if(result instanceof ShutdownSettings){ 
					ShutdownSettings settings = (ShutdownSettings) result;
		    		// Once an NMC's settings are saved, every stored device's connector is asked
		    		// to push an update.
		    		onShutdownSettingChange(settings);
		    		// 所有设备的 MqttConnector 都将设定同步一遍
					for(Device device : delegator.getDevices()) {
						// Stored devices that are not in the data map get no connector and are
						// skipped.
						MqttConnector connector = getConnector(device.getUuid());
						if(connector!=null) connector.commit(MqttConnector.ACTION_UPDATE);
					}
		    		
		    	// 其它资料时移除该设备
		    	} else {
					// Any other NMC payload is treated as a release: the record is deleted, the
					// connection closed and the change reported with no new source.
					delegator.removeDevices(Collections.singletonList(item));
					onForceClose(uuid);
					onPowerSourceChange(item, null);
		    	}
		    }
		}
	}

	/**
	 * 电力量测资料接收处理
	 * Handles device UPS model changed.  Fire event to data list 
	 * @param device
	 */
	protected abstract void onReceiveMeasure(DeviceData device);
	
	/**
	 * 电力状态事件接收处理
	 * Handles the device events received and notifies to data list
	 * @param device
	 * @param events
	 */
	protected abstract void onReceiveEvents(Device device, List<UpsEvent> events);

	/**
	 * 供电管理来源变更处理
	 * Handles force reconnect and power source switching
	 * @param oldItem
	 * @param newItem
	 */
	protected abstract void onPowerSourceChange(Device oldItem, Device newItem);

	/**
	 * 关机设定变更处理
	 * Handles shutdown settings
	 * 
	 * @param settings
	 */
	protected abstract void onShutdownSettingChange(ShutdownSettings settings);

    /**
     * Returns the verified auth string, or null for an unknown uuid, a missing connector or a
     * failed check. A blank answer counts as failure because of trimToNull. On success the value
     * goes to both the live data and the stored Device, if one exists. A message is stored in
     * either case.
     */
    @Override
	public String getMqttAuth(String uuid, String username, String password) {
		DeviceData data = getData(uuid);
		if (data == null) return null;
		
		MqttConnector connector = getConnector(uuid);
		MqttSetup provider = (connector != null) ? connector.getMqttSetup() : null;
		// 验证 MQTT 帐号有效性
		String auth = null;
		if(provider!=null) auth = provider.getMqttAuth(username, password);
		auth = StringUtils.trimToNull(auth);
		
		String result = "message.operation_fail";
		if(auth!=null) {
			data.setMqttAuth(auth);
			result = "message.operation_success";
			// 更新到资料库中
			Device item = delegator.getDevice(data.getUuid());
			if(item!=null) {
				item.setMqttAuth(auth);
				delegator.saveDevice(item);
			}
		}
		String type = SpsUtils.getDeviceType(data.getType());
		// The password is logged only as asterisks of the same length, so "abc" becomes "***".
		MessageHelper.store(MessageType.SETTING, "message.verifyauth.title", "message.verifyauth.detail", 
        		new String[] {"type", type, "result", result, "uuid", uuid, "ip", MqttUtils.getAddress(data.getAddress(), false), "account", username, "password", StringUtils.repeat("*", password.length())});
    	return auth;
	}
    
    @Override
	public MqttConnector getConnector(String uuid) {
		DeviceData data = getData(uuid);
		if(data==null) return null;
		
		// Created once per uuid and reused afterwards. Type 0 gets an NMC connector and any other
		// type a Winpower connector.
		MqttConnector connector = getConnectorMap().get(uuid);
		if(connector==null){
			// Create the MQTT connector
			if(0==data.getType()){
				connector = new NmcConnector(this, new MqttSetup(data));
			} else {
				connector = new WinpowerConnector(this, new MqttSetup(data));
			}
			getConnectorMap().put(data.getUuid(), connector);
		}
		return connector;
    }
    
    /**
     * Live view of the connector map: removing through its iterator removes the connector, which
     * onForceClose and onShutdown rely on.
     */
    public Collection<MqttConnector> getConnectors() {
    	return getConnectorMap().values();
    }

	@Override
	public Properties getMqttProperties() {
		Properties props = new Properties();
    	// A blank configured alias falls back to the SPS alias.
    	String hostAlias = StringUtils.defaultIfBlank(delegator.getConfig("hostAlias"), SpsUtils.getSpsAlias()); // SPS 别名
    	props.setProperty("hostAlias", hostAlias);
    	return props;
	}

	protected List<DeviceData> postDiscovered(String ip, List<DeviceData> items) {
		if(items!=null) {
			// Winpower
			// 移除现存但无回应资料的连接设备
			Map<String, Device> unanswered = new HashMap<String, Device>();
			for(Device device : delegator.getDevices()) {
				if(device.getType()==Constants.DEVICE_WINPOWER && Objects.equals(ip, MqttUtils.getAddress(device.getAddress(), false))) {
					unanswered.put(device.getUuid(), device);
				}
			}
			for(DeviceData item : items) {
				if(item.getType()!=Constants.DEVICE_WINPOWER) continue;
				// Only Winpower answers can keep a stored entry alive; other types returned for
				// the IP are ignored here.
				unanswered.remove(item.getUuid());
			}
			
			if(!unanswered.isEmpty()) {
				Collection<Device> removes = unanswered.values();
				delegator.removeDevices(removes);
	            
	            // Fire deleted message
				String[] params = new String[removes.size() * 6];
				int i = 0;
				for(Device item : removes) {
					params[6 * i] = "ip"; 
					params[6 * i + 1] = MqttUtils.getAddress(item.getAddress(), false);
					params[6 * i + 2] = "uuid";
					params[6 * i + 3] = item.getUuid();
					params[6 * i + 4] = "name";
					params[6 * i + 5] = item.getName();
					i++;
					onForceClose(item.getUuid());
				}
                // Fire system message store
		        MessageHelper.store(MessageType.SETTING, "message.winpowerdelete.title", "message.winpowerdelete.detail", params);
				EventBus.getInstance().fireEvent("powersource", null, Collections.emptyMap());
			}
			
			// 更新已探测资料
			for(DeviceData item : items) {
				onDetected(item);
			}
		}
		if(items==null) items = Collections.emptyList();
		return items;
	}
	
	/**
	 * The first sighting stores the item itself. Later sightings copy discovery fields into the
	 * existing object, so state and auth already set on it are kept. The stored Device is saved
	 * only when one of six fields differs; time and base URL are not compared and do not trigger a
	 * save.
	 */
	protected void onDetected(DeviceData item) {
		DeviceData data = getDataMap().get(item.getUuid());
		if(data==null) {
			getDataMap().put(item.getUuid(), item);
			data = item;
		} else {
			data.setSn(item.getSn());
			data.setName(item.getName());
			data.setModel(item.getModel());
			data.setAddress(item.getAddress());
			data.setHostname(item.getHostname());
			data.setSegments(item.getSegments());
			data.setTime(item.getTime());
			data.setBaseUrl(item.getBaseUrl());
		}
		
		Device device = getDevice(item.getUuid());
		if(device!=null) {
			EqualsBuilder eb = new EqualsBuilder();
			eb.append(item.getName(), device.getName());
			eb.append(item.getModel(), device.getModel());
			eb.append(item.getAddress(), device.getAddress());
			eb.append(item.getHostname(), device.getHostname());
			eb.append(item.getSn(), device.getSn());
			eb.append(item.getSegments(), device.getSegments());
			if(!eb.isEquals()) {
				device.setName(item.getName());
				device.setModel(item.getModel());
				device.setAddress(item.getAddress());
				device.setHostname(item.getHostname());
				device.setSn(item.getSn());
				device.setSegments(item.getSegments());
				delegator.saveDevice(device);
			}
		} 
	}

}
