/*
 * Concrete MQTT service that turns connector callbacks into alerts, stored messages and browser
 * events, and reacts to configuration property changes. fireAlert records the uuid in alertDevices
 * and either broadcasts with the Linux wall command or publishes a "warning" event; dismissAlert
 * publishes a "warning" event without a title. alertDevices decides when alerts are cleared: a
 * device leaving its alert state removes its uuid, and most paths dismiss only once the set is
 * empty. mDeviceMode remembers the last UPS mode per uuid, so measurements raise or clear alerts
 * only when the mode changes.
 */
package com.sydalor.sps.remote;

import com.alibaba.fastjson.JSONObject;
import com.sydalor.sps.Constants;
import com.sydalor.sps.SPS;
import com.sydalor.sps.i18n.I18nFactory;
import com.sydalor.sps.i18n.I18nProvider;
import com.sydalor.sps.message.MessageHelper;
import com.sydalor.sps.message.MessageType;
import com.sydalor.sps.model.Device;
import com.sydalor.sps.model.ShutdownSettings;
import com.sydalor.sps.utils.CollectionUtils;
import com.sydalor.sps.utils.EventBus;
import com.sydalor.sps.utils.MapUtils;
import com.sydalor.sps.utils.MqttUtils;
import com.sydalor.sps.utils.NetUtils;
import com.sydalor.sps.utils.SpsUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

/// 预设 MQTT 服务类别
public class DefaultMqttService extends AbstractMqttService implements  PropertyChangeListener {

	private static final Logger log = LoggerFactory.getLogger(DefaultMqttService.class);

	/**
	 * 因为故障产生警告提示对话框但尚未处理的设备集合
	 */
	protected final Set<String> alertDevices = new HashSet<String>();
	/**
	 * 设备输出状态
	 * Key - uuid
	 * Value - mode
	 * 1=>Output off, -1=>Connect Lost, 0=>Initial
	 */
	protected final Map<String, Integer> mDeviceMode = new HashMap<String, Integer>();


	/**
	 * The dialog is dismissed only if no other device still holds an alert.
	 */
	@Override
	public void onConnected(String uuid) {
		super.onConnected(uuid);

		// 通讯状况恢复后，移除此设备之通讯不良提示对话框显示旗标
		alertDevices.remove(uuid);
		if(alertDevices.isEmpty()) {
			dismissAlert();
		}
	}

	@Override
	public void onDisconnected(String uuid) {
		super.onDisconnected(uuid);

		// 取得设备固定资料
		DeviceData device = getData(uuid);
		String type = SpsUtils.getDeviceType(device.getType());
		String ip = MqttUtils.getAddress(device.getAddress(), false);
		String cause = "reason.comm_network";

		// If the host still answers, the network is fine, so the cause becomes the service rather
		// than the network.
		if(NetUtils.isReachable(ip)) {
			cause = "reason.comm_service";
		}

        // Store a disconnected message
        MessageHelper.store(MessageType.REMOTE, "message.disconnect.title", 
        		"message.disconnect.detail", new String[] {"ip", ip, "uuid", device.getUuid(), "type", type, "cause", cause});

        // 产生一个警告提示对话框
		fireAlert(uuid, getAlertMessage(cause));

		// 检查其它 NMC 设备是否具备保护
		boolean has = false;
		// Looks for another stored NMC device, never the one that dropped, whose live data still
		// reports protection.
		for(Device item : delegator.getDevices()) {
			if(item.getType()!=Constants.DEVICE_NMC || Objects.equals(item.getUuid(), uuid)) continue;
			DeviceData data = getData(item.getUuid());
			if(data!=null && data.isHasProtection()) {
				has = true;
				break;
			}
		}
		Device current = delegator.getDevice(uuid);
		// With such protection elsewhere, the dropped device gets a synthetic shutdown event with
		// zero remaining time, dispatched like a received event.
		if(current!=null && has) {
			UpsEvent event = new UpsEvent();
			event.setType("event");
			event.setState("shutdown");
			event.setRemainTime(0);
			EventDispatcher.getInstance(this).dispatch(current, Collections.singletonList(event));
		}
	}

	/**
	 * Synchronized on the service. Connectors are matched by the uuid in their own device data,
	 * then closed and removed. Unlike other paths, the alert is dismissed only when no stored
	 * devices remain, not when alertDevices empties.
	 */
	@Override
	public void onForceClose(String uuid) {
		log.info("Close mqtt connection: " + uuid);
		synchronized (this) {
			MqttConnector connector = null;
			for(Iterator<MqttConnector> it = getConnectors().iterator(); it.hasNext();) {
				connector = it.next();
				DeviceData data = connector.getMqttSetup().getDeviceData();
				if(data.getUuid()!=null && data.getUuid().equals(uuid)) {
					connector.close();
					it.remove();
				}
			}
			// 移除此设备之通讯不良提示对话框显示旗标
			alertDevices.remove(uuid);
			if(delegator.getDevices().isEmpty()) {
				dismissAlert();
			}
		}
	}
	
	/**
	 * Connected connectors are notified. With stopping FALSE (stopped, the last status) each
	 * connector is then closed and dropped, connected or not.
	 */
	@Override
	public void onShutdown(Boolean stopping) {
		MqttConnector connector = null;
		for(Iterator<MqttConnector> it = getConnectors().iterator(); it.hasNext();) {
			connector = it.next();
			if(connector.isConnected()) {
				connector.onShutdown(stopping);
			}
			// Null or TRUE keeps every connector open in the map.
			if(Boolean.FALSE.equals(stopping)) {
				connector.close();
				it.remove();
			}
		}
	}

	@Override
	public void commit(String uuid, int action) {
		// The action is dropped silently unless the connector is connected; getConnector may still
		// create one as a side effect.
		MqttConnector connector = getConnector(uuid);
		if(connector!=null && connector.isConnected()) {
			connector.commit(action);
		}
	}

	@Override
	protected void onReceiveMeasure(DeviceData data) {
		// Notify data update to Web Browser
	    EventBus.getInstance().fireEvent("deviceChanged", null, data);

		// 检查设备 UPS 模式变化，显示或移除提示对话框
		int mode = MapUtils.getIntValue(mDeviceMode, data.getUuid(), 0);
		if(mode!=data.getMode()) {
			// 当前为非输出，触发警告提示对话窗
			if(data.getMode()==1) {
				String ip = MqttUtils.getAddress(data.getAddress(), false);
				String text = getAlertMessage("message.outputoff.title", ip);
				// 产生一个警告提示对话框
				fireAlert(data.getUuid(), text);

				// 当前为通讯中断，触发警告提示对话窗
			} else if(data.getMode()==-1) {
				String ip = MqttUtils.getAddress(data.getAddress(), false);
				String text = getAlertMessage("reason.CommunicationLost", ip);
				// 产生一个警告提示对话框
				fireAlert(data.getUuid(), text);

				// 前次为非输出，但当前已变化时则解除警告提示对话窗
			} else if(mode == 1) {
				// Only a change away from mode 1 clears the flag. A move from -1 back to 0 keeps
				// it until reconnect, cancel or force close.
				alertDevices.remove(data.getUuid());
				if(alertDevices.isEmpty()) {
					dismissAlert();
				}
			}
			// Put current mode
			mDeviceMode.put(data.getUuid(), data.getMode());
		}
	}

	@Override
	protected void onReceiveEvents(Device device, List<UpsEvent> events) {
		EventDispatcher.getInstance(this).dispatch(device, events);
	}

	/**
	 * Only cancel, shutdown and warning are handled. Cancel clears every device's alert. Any of
	 * them with a non-empty reason shows a message instead. The reason is comma-separated and every code is
	 * translated, but only the first is shown: "a,b" gives "ip - text of a".
	 */
	@Override
	public void handleEvent(Device device, UpsEvent event) {
		// 依据事件类型产生提示对话框
		String[] types = new String[] {"cancel", "shutdown", "warning"};
    	if(ArrayUtils.contains(types, event.getState())) {
    		// 解除
    		if("cancel".equals(event.getState())) {
    			alertDevices.clear();
    			dismissAlert();
    		
    		// 进行关机
    		} else if(StringUtils.isEmpty(event.getReason())) {
    			// 取得关机时动作
    			int action = MapUtils.getIntValue(delegator.getConfigs(), "shutdown_action", 1);
    			if (action != 0) {
	    			String actionName = getAlertMessage(MessageHelper.getOsActionName(action));
	    			// 产生一个警告提示对话框
	    			fireAlert(device.getUuid(), getAlertMessage("event.shutdown.title", actionName));
    			}
    		
    		// 提示讯息
    		} else {
    			// 取得事件原因代码陈列
    			String[] items = StringUtils.split(event.getReason(), ",");
    			for(int i = 0; i < items.length; i++) {
    				// Each code is translated through its reason name in place before the first
    				// one is shown.
    				items[i] = getAlertMessage(MessageHelper.getReasonName(items[i]));
    			}
    			
    			// 产生警告信息
    			String ip = MqttUtils.getAddress(device.getAddress(), false);
    			String message = new StringBuilder(30).append(ip).append(" - ").append(items[0]).toString();
	            // 产生一个警告提示对话框
	            fireAlert(device.getUuid(), message);
    		}
    	}
	}

	/**
	 * A null new source reports a deletion only. The same uuid and segment is a no-op, skipping
	 * re-detection as well. The same uuid with a new segment updates and saves the old record,
	 * while a new uuid saves the new record. Both of these cases report a binding and then
	 * reconnect.
	 */
	@Override
	protected void onPowerSourceChange(Device oldItem, Device newItem) {
		if(newItem == null) {
	        // Fire data update to Web Browser
	        MessageHelper.store(MessageType.SETTING, "message.deletedevice.title", 
	        		"message.deletedevice.detail", new String[] {"type", (oldItem.getType() == Constants.DEVICE_WINPOWER ? "Winpower" : "NMC"), "ip", MqttUtils.getAddress(oldItem.getAddress(), false), "segment", MessageHelper.getSegmentName(oldItem.getSegment())});
			EventBus.getInstance().fireEvent("powersource", null, Collections.emptyMap());
		} else {
			if(Objects.equals(newItem.getUuid(), oldItem.getUuid()) && newItem.getSegment()==oldItem.getSegment()) {
				return;
			}
			if(Objects.equals(newItem.getUuid(), oldItem.getUuid())) { // 网段设定变更
				oldItem.setCluster(newItem.isCluster());
				oldItem.setSegment(newItem.getSegment());
				delegator.saveDevice(oldItem);
			} else {
				delegator.saveDevice(newItem);
			}
			String[] params = new String[8];
			int i = 0;
			params[i++] = "type";
			params[i++] = (newItem.getType() == Constants.DEVICE_WINPOWER ? "Winpower" : "NMC");
			params[i++] = "ip";
			params[i++] = MqttUtils.getAddress(newItem.getAddress(), false);
			params[i++] = "name";
			params[i++] = newItem.getName();
			params[i++] = "segment";
			params[i++] = MessageHelper.getSegmentName(newItem.getSegment());
	        // Fire data update to Web Browser
	        MessageHelper.store(MessageType.SETTING, "message.binddevice.title", 
	        		"message.binddevice.detail", params);
	        EventBus.getInstance().fireEvent("powersource", null, Collections.emptyMap());
		}
		if(newItem!=null){
			String ip = MqttUtils.getAddress(newItem.getAddress(), false);
			// Re-probing the single address puts the device into the data map, which getConnector
			// needs before it will create a connector.
			detectDevices(CollectionUtils.convertCollection(ip, String.class));
			MqttConnector connector = getConnector(newItem.getUuid());
			if(connector!=null && !connector.isConnected()) {
				connector.connect();
			}
		}
	}

	/**
	 * Writes seven shutdown_ configuration keys in one setConfigs call.
	 */
	@Override
	protected void onShutdownSettingChange(ShutdownSettings settings) {
		// 保存关机设定
		Map<String, String> props = delegator.getConfigs();
		props.put("shutdown_action", String.valueOf(settings.getAction()));
		props.put("shutdown_runScript", String.valueOf(settings.isRunScript()));
		props.put("shutdown_scriptNotService", String.valueOf(settings.isNotService()));
		props.put("shutdown_scriptPath", settings.getScriptPath());
		props.put("shutdown_scriptMemo", settings.getScriptMemo());
		props.put("shutdown_delayTime", String.valueOf(settings.getShutdownDelay()));
		props.put("shutdown_maxExecutionTime", String.valueOf(settings.getShutdownDuration()));
		delegator.setConfigs(props);
		
		// Fire data update to Web Browser
		boolean enabled = settings.isRunScript();
		// The message shows a path only when the script is enabled; a null path becomes an empty
		// string.
		String path = enabled ? StringUtils.defaultString(settings.getScriptPath()) : "";
        MessageHelper.store(MessageType.SETTING, "message.handleos.title", 
        		"message.handleos.detail", new String[] {"action", MessageHelper.getOsActionName(settings.getAction()), "path", path,
        "delay", String.valueOf(settings.getShutdownDelay()), "duration", String.valueOf(settings.getShutdownDuration())});
	}
	
	protected String getAlertMessage(String i18nKey, Object... param) {
    	I18nProvider i18n = I18nFactory.getI18nProvider();
    	// On Linux, alert text is always English; elsewhere it follows the SPS locale.
    	Locale locale = SystemUtils.IS_OS_LINUX ? LocaleUtils.toLocale("en") : SPS.getLocale();
    	return i18n.getText(i18nKey, locale, param);
	}
	
	public void fireAlert(String uuid, String alert) {
		// The uuid is flagged before delivery, so it stays flagged even if the wall command fails.
		alertDevices.add(uuid);
        if(SystemUtils.IS_OS_LINUX){
            try {
                Runtime.getRuntime().exec(new String[]{"wall", alert});
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            JSONObject json = new JSONObject();
            json.put("useTooltip", true);
            json.put("title", alert);
            json.put("message", "");
            
    		// Notify data update to Web Browser
    	    EventBus.getInstance().fireEvent("warning", null, json);
        }
	}
	
	/**
	 * Uses the same event name as fireAlert, but without title or message. It does not touch
	 * alertDevices, so callers clear or check it first.
	 */
	public void dismissAlert(){
        JSONObject json = new JSONObject();
        json.put("useTooltip", true);
        
		// Notify data update to Web Browser
	    EventBus.getInstance().fireEvent("warning", null, json);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Connected connectors re-run their init action so peers receive the new host alias.
		if("hostAlias".equals(evt.getPropertyName())) {
			for(MqttConnector connector : getConnectors()) {
				if(connector.isConnected()) {
					connector.commit(MqttConnector.ACTION_INIT);
				}
			}
		} else if("forceconnect".equals(evt.getPropertyName())) {
			final List<Device> devices = delegator.getDevices();
			if(CollectionUtils.isEmpty(devices)) return;
			// Runs on its own thread so connecting does not block the caller. Stored devices never
			// detected are first registered from their stored record so getConnector can create
			// their connectors.
			SpsUtils.getThreadFactory().newThread(new Runnable() {
				@Override
				public void run() {
					MqttConnector connector = null;
					for(Device device : devices) {
						if(getData(device.getUuid())==null) {
							DeviceData data = new DeviceData();
							try {
								// Only properties declared on Device are copied; a copy failure is
								// ignored and the device is registered with whatever was copied.
								BeanUtils.copyProperties(device, data, Device.class);
							} catch (Exception ignored) {}
							onDetected(data);
						}
						connector = getConnector(device.getUuid());
						if(connector!=null && !connector.isConnected()) {
							connector.connect();
						}
					}
				}
			}).start();
		} else if("powersource".equals(evt.getPropertyName())) { // 当电力管理被移除时
	        // 解除警告提示对话框
			if(CollectionUtils.isEmpty(delegator.getDevices())) {
				alertDevices.clear();
	            dismissAlert();
			}
		}
	}

}
