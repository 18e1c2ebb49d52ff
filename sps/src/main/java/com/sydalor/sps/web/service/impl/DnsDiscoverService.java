/*
 * Announces this server over multicast DNS as an _mqtt._tcp service named SPS- plus the client id,
 * on the local IP and service port, with the discovery attributes as its properties. It runs once
 * on the background thread the base class starts, and a failure is only logged at info level.
 */
package com.sydalor.sps.web.service.impl;

import com.sydalor.sps.utils.NetUtils;
import com.sydalor.sps.web.service.DiscoverService;

import java.net.InetAddress;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DnsDiscoverService extends DiscoverService {
    private static final Logger log = LoggerFactory.getLogger(DnsDiscoverService.class);

    @Override
    public void run() {
        Map<String, ?> props = getAttributes();
        try {
            String name = "SPS-" + props.get("clientId");
            JmDNS mdnsServer = JmDNS.create(InetAddress.getByName(NetUtils.getLocalIp()), name);
            ServiceInfo info =
                    ServiceInfo.create("_mqtt._tcp.local.", name, getServerPort(), 1, 9, props);
            mdnsServer.registerService(info);
        } catch (Exception e) {
            log.info("Failed to expose dns discovery service for SPS, cause:" + e.getMessage());
        }
    }
}
