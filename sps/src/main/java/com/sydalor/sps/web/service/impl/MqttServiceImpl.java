/*
 * Adds two scheduled checks to the MQTT service and folds the server's SSL settings into its MQTT
 * properties. checkMqttDevices runs every 30 seconds to detect devices at the distinct addresses
 * of the stored devices. checkMqttConnections starts later and reconnects devices that have a
 * connector but are not connected. initFlag records, one bit per check, whether that check has
 * finished its first pass, and only first passes raise alerts.
 */
package com.sydalor.sps.web.service.impl;

import com.sydalor.sps.message.MessageHelper;
import com.sydalor.sps.message.MessageType;
import com.sydalor.sps.model.Device;
import com.sydalor.sps.remote.DefaultMqttService;
import com.sydalor.sps.remote.DeviceDetector;
import com.sydalor.sps.remote.MqttConnector;
import com.sydalor.sps.remote.ShutdownResponder;
import com.sydalor.sps.utils.CollectionUtils;
import com.sydalor.sps.utils.EventBus;
import com.sydalor.sps.utils.MqttUtils;
import com.sydalor.sps.utils.SpsUtils;
import com.sydalor.sps.web.service.ManagedMqttService;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class MqttServiceImpl extends DefaultMqttService implements ManagedMqttService {
    private static final Logger log = LoggerFactory.getLogger(MqttServiceImpl.class);
    private final Properties sslProps;
    /**
     * Bit 0b01 is set after the first device check, and bit 0b10 after the first connection check.
     */
    private int initFlag = 0;

    public MqttServiceImpl(@Autowired Environment env) {
        EventBus.getInstance().register(null, this);
        sslProps = new Properties();
        String prefix = "server.ssl.";
        // Each key is read as server.ssl. plus its suffix, for example server.ssl.key-store.
        // Properties rejects null values, so absent keys are skipped.
        String[] keys = {"key-alias", "key-store-password", "key-store-type", "key-store"};
        for (String key : keys) {
            String name = new StringBuilder(20).append(prefix).append(key).toString();
            String value = env.getProperty(name);
            if (value != null) {
                sslProps.put(name, value);
            }
        }
    }

    @Scheduled(fixedRate = 30000, initialDelay = 1000)
    public void checkMqttDevices() {
        // The whole check is skipped while ShutdownResponder reports busy.
        if (ShutdownResponder.isBusy()) {
            return;
        }
        log.info("Check device mqtt discover info..");
        // Devices sharing an address are detected only once, because the set holds each address
        // once.
        Collection<String> ips = new HashSet<>();
        for (Device device : delegator.getDevices()) {
            String ip = MqttUtils.getAddress(device.getAddress(), false);
            if (!ips.contains(ip)) {
                ips.add(ip);
            }
        }
        detectDevices(ips);
        // On the first pass only, each stored device still without a connector after detection
        // raises a connection-lost alert and stores a disconnect message with a network cause.
        if ((initFlag & 0b01) == 0) {
            for (Device device : delegator.getDevices()) {
                if (getConnector(device.getUuid()) == null) {
                    String ip = MqttUtils.getAddress(device.getAddress(), false);
                    String content = getAlertMessage("message.connlost.title", ip);
                    fireAlert(device.getUuid(), content);
                    String type = SpsUtils.getDeviceType(device.getType());
                    String cause = "reason.comm_network";
                    MessageHelper.store(
                            MessageType.REMOTE,
                            "message.disconnect.title",
                            "message.disconnect.detail",
                            new String[] {
                                    "ip", ip,
                                    "uuid", device.getUuid(),
                                    "type", type,
                                    "cause", cause
                            });
                }
            }
            initFlag |= 0b01;
        }
    }

    @Scheduled(fixedRate = 30000, initialDelay = 10000)
    public void checkMqttConnections() {
        log.info("Check device mqtt connection..");
        List<Device> devices = delegator.getDevices();
        // Computed before the loop, so the bit is set after the first pass even when there are no
        // devices.
        boolean isInit = (initFlag & 0b10) == 0;
        if (CollectionUtils.isNotEmpty(devices)) {
            for (Device device : devices) {
                MqttConnector connector = getConnector(device.getUuid());
                String ip = MqttUtils.getAddress(device.getAddress(), false);
                // A device is skipped when it has no connector yet, is already connected, or its
                // http status is reported as lost; only the first case is logged.
                if (connector == null
                        || connector.isConnected()
                        || "lost".equals(DeviceDetector.getProperty(ip, "http"))) {
                    if (connector == null) {
                        log.info(
                                String.format(
                                        "Connect to device \"%s\" aborted for no discovery", ip));
                    }
                    continue;
                }
                log.info(
                        String.format(
                                "Http status for \"%s\": %s",
                                ip, DeviceDetector.getProperty(ip, "http")));
                boolean connected = connector.connect();
                // A failed connect raises an incorrect-password alert only on the first pass;
                // later failures are silent.
                if (isInit && !connected) {
                    String content = getAlertMessage("error.password.incorrect", ip);
                    fireAlert(device.getUuid(), content);
                }
            }
        }
        if (isInit) {
            initFlag |= 0b10;
        }
    }

    public Properties getMqttProperties() {
        // SSL values are applied last, so they override any same-named keys from the base
        // properties.
        Properties props = super.getMqttProperties();
        props.putAll(sslProps);
        return props;
    }
}
