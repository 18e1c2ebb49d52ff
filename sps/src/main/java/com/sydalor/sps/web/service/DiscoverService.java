/*
 * Base for services that announce this server on the local network. It collects a description of
 * the server, and once Spring has set the bean's properties it hands the subclass's run method to
 * a single background thread, so the announcement does not block startup.
 */
package com.sydalor.sps.web.service;

import com.sydalor.sps.data.DataDelegator;
import com.sydalor.sps.data.Delegator;
import com.sydalor.sps.utils.NetUtils;
import com.sydalor.sps.utils.SpsUtils;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;

public abstract class DiscoverService implements Runnable, InitializingBean {
    protected Delegator delegator = DataDelegator.getDelegator();

    public int getServerPort() {
        return SpsUtils.getServicePort();
    }

    public String getServerIp() {
        return NetUtils.getLocalIp();
    }

    public Map<String, Object> getAttributes() {
        Map<String, Object> map = new LinkedHashMap<>();
        String alias = delegator.getConfig("hostAlias");
        String clientId = SpsUtils.getSpsClientId();
        String ip = getServerIp();
        if (StringUtils.isBlank(alias)) {
            alias = "SPS-" + clientId;
        }
        map.put("ip", ip);
        map.put("name", alias);
        map.put("clientId", clientId);
        int port = getServerPort();
        if (port == 443) {
            map.put("baseUrl", String.format("https://%s", ip));
        } else {
            map.put("baseUrl", String.format("https://%s:%d", ip, port));
        }
        String hostname;
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // If the local host name cannot be resolved, the IP stands in as the hostname.
            hostname = NetUtils.getLocalIp();
        }
        map.put("hostname", hostname);
        map.put("loginPath", "/api/user/login");
        map.put("pushPath", "/api/secure/winpower/push");
        map.put("time", String.valueOf(System.currentTimeMillis()));
        return map;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        Executors.newSingleThreadExecutor(SpsUtils.getThreadFactory()).execute(this);
    }

    /**
     * Returns true when a UDP socket cannot be bound to the port, as when it is already taken, and
     * false when binding succeeds; the test socket is closed at once.
     */
    protected boolean isPortOpen(int port) {
        try {
            DatagramSocket socket = new DatagramSocket(port);
            socket.close();
            return false;
        } catch (Exception e) {
            return true;
        }
    }
}
