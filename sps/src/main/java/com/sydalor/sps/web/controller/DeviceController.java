/*
 * Serves the REST endpoints that discover power source devices over MQTT and bind, update or
 * unbind them in the data store. Discovery and live device state go through MqttService, stored
 * devices through the inherited delegator. Saving, changing and deleting devices each log a
 * SETTING message with key/value pairs and fire a "powersource" event on the EventBus. Unbinding
 * always runs in the same order: commit code 2 to the device, remove it from the store, then force
 * close its MQTT side.
 */
package com.sydalor.sps.web.controller;

import com.sydalor.sps.Constants;
import com.sydalor.sps.message.MessageHelper;
import com.sydalor.sps.message.MessageType;
import com.sydalor.sps.model.Device;
import com.sydalor.sps.remote.DeviceData;
import com.sydalor.sps.remote.MqttService;
import com.sydalor.sps.utils.CollectionUtils;
import com.sydalor.sps.utils.EventBus;
import com.sydalor.sps.utils.MqttUtils;
import com.sydalor.sps.utils.SpsUtils;
import com.sydalor.sps.web.form.AuthRequest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "DeviceController", description = "API for power source device: find/verify auth/save/delete")
@RestController
public class DeviceController extends ControllerSupport {

  @Autowired
  private MqttService mqttService;

  @Operation(summary = "Find devices in local network of SPS")
  @GetMapping("/api/secure/device/list")
  public Object scanFast() {
    List<DeviceData> results = mqttService.findDevices(false);
    return ok(results);
  }
  
  @Operation(summary = "Find devices in specified network")
  @PostMapping("/api/secure/device/scan")
  public Object scanScope(@Parameter(description="The subnet scope to scan", required=true, 
      example="172.18.140,172.18.141 or 172.18.140.100~172.18.140.200")
      @RequestBody String[] scope) {
    int n=0;
    // Empty-bodied loop that only counts how many addresses the scope expands to; a scope yielding
    // none is rejected before any scan starts.
    for (Iterator<String> it = MqttUtils.ipIterator(scope); it.hasNext(); it.next(), n++);
    if (n==0) {
      return fail(getText("error.ip.invalid"));
    }
    
    StopWatch watch = new StopWatch();
    watch.start();
    List<DeviceData> results = mqttService.findDevices(true, scope);
    watch.stop();
    logger.info(String.format("Scan devices(%s) finished in %ds", StringUtils.join(scope, ";"), watch.getTime(TimeUnit.SECONDS)));
    return ok(results);
  }

  @Operation(summary = "Verify mqtt auth to the device")
  @PostMapping("/api/secure/device/verify_auth")
  public Object verifyAccess(@RequestBody AuthRequest[] form){
    // One flag per submitted entry, in the same order; entries that are null or miss any field
    // stay false.
    boolean[] flags = new boolean[form.length];
    for (int i=0; i<form.length; i++) {
      if (form[i]==null 
          || StringUtils.isBlank(form[i].getDeviceId())
          || StringUtils.isBlank(form[i].getUsername())
          || StringUtils.isBlank(form[i].getPassword())) {
        flags[i] = false;
        continue;
      }
      
      String auth = mqttService.getMqttAuth(form[i].getDeviceId(), form[i].getUsername(), form[i].getPassword());
      if (StringUtils.isNotBlank(auth)) {
        flags[i] = true;
        // Prefers the stored device and falls back to the live DeviceData, which is assignable to
        // Device; the auth string is set on that object only, with no save call in this method.
        Device device = delegator.getDevice(form[i].getDeviceId());
        if (device==null) {
          device = mqttService.getData(form[i].getDeviceId());
        }
        device.setMqttAuth(auth);
        continue;
      }
      else {
        flags[i] = false;
      }
    }

    return ok(flags);
  }

  @Operation(summary = "Bind power source devices for SPS")
  @PostMapping("/api/secure/device/save")
  public Object doSaveDevices(@RequestBody List<Device> settings) {
    List<Device> devices = new ArrayList<>();
    Collection<String> uuids = new HashSet<>();

    // More than one device always counts as a cluster; a single device counts only when its live
    // data reports a cluster of type DEVICE_WINPOWER.
    boolean cluster = (settings.size() > 1)? true : false;
    if (!cluster && settings.size()==1) {
      DeviceData data = mqttService.getData(settings.get(0).getUuid());
      if (data != null && data.isCluster() && data.getType()==Constants.DEVICE_WINPOWER)
        cluster = true;
    }
    for (Device item : settings) {
      uuids.add(item.getUuid());
      Device device = delegator.getDevice(item.getUuid());
      DeviceData data = mqttService.getData(item.getUuid());

      // The first invalid item aborts the request; existing devices earlier in the list may
      // already have been saved, while new ones are only saved after the loop.
      String error = validateSegment(item, data);
      if (error != null)
        return fail(error);

      if (device != null) {
        // An existing device is written back only when its segment changes, so its cluster flag is
        // updated only in that case.
        if (item.getSegment() != device.getSegment()) {
          device.setSegment(item.getSegment());
          device.setCluster(cluster);
          delegator.saveDevice(device);
        }
      } else {// new device
        data = mqttService.getData(item.getUuid());
        if (data != null) {
          device = new Device();
          // Copies only the properties declared by Device from the live data, then clears the id
          // so the new record is stored as a fresh entry.
          BeanUtils.copyProperties(data, device, Device.class);
          device.setId(null);
          device.setSegment(item.getSegment());
          device.setCluster(cluster);
          devices.add(device);
        } else {
          error = String.format("Device '%s' is invalid", item.getUuid());
          return fail(error);
        }
      }
    }

    // remove the old devices which must be closed
    List<Device> list = delegator.getDevices();
    // Any stored device whose uuid is absent from this request is unbound, so the submitted list
    // is the complete set of bound devices.
    if (CollectionUtils.isNotEmpty(list)) {
      for (Iterator<Device> it = list.iterator(); it.hasNext();) {
        Device device = it.next();
        if (!uuids.contains(device.getUuid())) {
          this.mqttService.commit(device.getUuid(), 2);
          delegator.removeDevices(Collections.singleton(device));
          this.mqttService.onForceClose(device.getUuid());
        }
      }
    }

    if (devices.size() > 0) {
      delegator.saveDevices(devices);
      // Two slots for the "type" pair plus six per device for the ip, name and segment pairs; for
      // 2 new devices that is 2 + 12 = 14 entries. The type is taken from the first new device
      // only.
      String[] params = new String[devices.size() * 6 + 2];
      int i=0;
      params[i++] = "type";
      params[i++] = SpsUtils.getDeviceType(devices.get(0).getType());
      for (Device item: devices) {
        params[i++] = "ip";
        params[i++] = MqttUtils.getAddress(item.getAddress(), false);
        params[i++] = "name";
        params[i++] = item.getName();
        params[i++] = "segment";
        params[i++] = MessageHelper.getSegmentName(item.getSegment());
      }
      MessageHelper.store(MessageType.SETTING, "message.binddevice.title", "message.binddevice.detail", params);
      
      // Fired only when new devices were added; removals and segment changes in this request do
      // not fire it here.
      EventBus.getInstance().fireEvent("powersource", null, Collections.emptyMap());
    }

    return ok(true);
  }

  @Operation(summary = "Update output segment of a device")
  @RequestMapping(path="/api/secure/device/update", method={RequestMethod.PATCH})
  public Object updateDevice(@RequestBody Device device) {
    Device item = delegator.getDevice(device.getUuid());
    // Only stored devices can be updated; the live data may still be null, in which case
    // validateSegment checks only the 0 to 2 range.
    if (item == null) {
      return fail("Device '" + device.getUuid() + "' does not exist");
    }
    
    DeviceData data = mqttService.getData(device.getUuid());
    String error = validateSegment(device, data);
    if (error != null) {
      return fail(error);
    }

    // Stays FALSE when the requested segment equals the stored one, so nothing is logged, saved or
    // sent.
    Boolean result = Boolean.FALSE;
    if (item.getSegment() != device.getSegment()) {
      // Logs the old segment as "segment" and the new one as "segment1", read before setSegment
      // overwrites the stored value.
      String[] params = new String[8];
      params[0] = "type";
      params[1] = SpsUtils.getDeviceType(item.getType());
      params[2] = "ip";
      params[3] = MqttUtils.getAddress(item.getAddress(), false);
      params[4] = "segment";
      params[5] = MessageHelper.getSegmentName(item.getSegment());
      params[6] = "segment1";
      params[7] = MessageHelper.getSegmentName(device.getSegment());
      MessageHelper.store(MessageType.SETTING, "message.changesegment.title", "message.changesegment.detail", params);

      item.setSegment(device.getSegment());
      delegator.saveDevice(item);
      EventBus.getInstance().fireEvent("powersource", null, Collections.emptyMap());

      // The commit with code 3 is sent only when live data for the device exists.
      if (data!=null) {
        // commit the change to the device
        this.mqttService.commit(device.getUuid(), 3);
      }

      result = Boolean.TRUE;
    }

    return ok(result);
  }

  @Operation(summary = "Remove and unbind the power source device")
  @DeleteMapping("/api/secure/device/delete/{uuid}")
  public Object deleteDevice(
      @Parameter(description = "The uuid of a device to be deleted", required=true)
      @PathVariable("uuid") String uuid) {
    Device item = delegator.getDevice(uuid);
    if (item == null) {
      return fail("Device '" + uuid + "' does not exist");
    }

    String[] params = new String[6];
    params[0] = "type";
    params[1] = SpsUtils.getDeviceType(item.getType());
    params[2] = "ip";
    params[3] = MqttUtils.getAddress(item.getAddress(), false);
    params[4] = "segment";
    params[5] = MessageHelper.getSegmentName(item.getSegment());

    MessageHelper.store(MessageType.SETTING, "message.deletedevice.title", "message.deletedevice.detail", params);

    // remove the device forever
    this.mqttService.commit(uuid, 2);
    // Same unbind order as in doSaveDevices: commit code 2 first, then remove from the store, then
    // force close.
    delegator.removeDevices(Collections.singleton(item));
    this.mqttService.onForceClose(uuid);

    EventBus.getInstance().fireEvent("powersource", null, Collections.emptyMap());

    // Run after removal so the device count it checks already excludes this device.
    resetShutdown();

    return ok(true);
  }

  /**
   * When no devices remain, deletes every config entry whose key starts with "shutdown_" from the
   * map returned by getConfigs, sets "shutdown_action" to "1" and writes the map back; with
   * devices left, nothing changes.
   */
  private void resetShutdown() {
    List<Device> devices = delegator.getDevices();
    if (CollectionUtils.isEmpty(devices)) {
      Map<String, String> map = delegator.getConfigs();
      for (Iterator<String> it=map.keySet().iterator(); it.hasNext();) {
        if (it.next().startsWith("shutdown_"))
          it.remove();
      }
      map.put("shutdown_action", "1");
      delegator.setConfigs(map);
    }
  }
  
  private String validateSegment(Device device, DeviceData data) {
    String error = null;
    
    // Only segments 0, 1 and 2 are accepted, whatever the device reports.
    if (device.getSegment() < 0 || device.getSegment() > 2) {
      error = String.format("Invalid segment: %d", device.getSegment());
      return error;
    }

    boolean segmentExist = true;
    if (data != null) {
      // ArrayUtils.contains returns false for a null segment array, so a device reporting no
      // segments rejects every segment unless the exception below applies.
      segmentExist = ArrayUtils.contains(data.getSegments(), device.getSegment());
      // A WinPower cluster is exempt from the reported-segment check. Example: reported segments
      // {0,1} and requested 2 on a non-cluster device gives "Segment '2' not allowed and all
      // choices can be 0,1".
      if (!segmentExist && (data.getType()!=Constants.DEVICE_WINPOWER || data.isCluster() == false)) {
        int[] items = data.getSegments();
        Object[] segments = items!=null? new Object[items.length] : new Object[0];
        if (items != null) {
          for (int i=0; i<segments.length; i++) {
            segments[i] = String.valueOf(items[i]);
          }
        }
        error = String.format("Segment '%d' not allowed and all choices can be %s", device.getSegment(), StringUtils.join(segments, ","));
      }
    }
    
    return error;
  }
}
