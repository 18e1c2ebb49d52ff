/*
 * Answers UDP discovery probes by replying to each sender with this service's attributes as JSON.
 * run picks a listening port from a configured list, binds a socket and then loops forever. Each
 * loop receives one datagram, passes its text to getResponse and sends back any non-null result.
 * getResponse replies only when the probe names the expected scanner, and fires a "forceconnect"
 * event when the probe asks to start.
 */
package com.sydalor.sps.web.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sydalor.sps.utils.EventBus;
import com.sydalor.sps.utils.SpsUtils;
import com.sydalor.sps.web.service.DiscoverService;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class UdpDiscoverService extends DiscoverService {

	private static final Logger log = LoggerFactory.getLogger(UdpDiscoverService.class);

	@Value("${sps.udp.service.port}")
	private String preservedPorts;

	@Override
	public void run() {
		// The separator string is a set of characters, so "6787, 6788" splits into "6787" and
		// "6788".
		String[] ports = StringUtils.split(this.preservedPorts, ", ");
		int port = 6787;
		int i = 0;
		if (ArrayUtils.isNotEmpty(ports)) {
			for (String s : ports) {
				i = SpsUtils.convertInt(s, 0);
				// The first nonzero entry for which isPortOpen returns false is used; entries that
				// fail conversion give 0 and are skipped, and 6787 is kept if none qualifies.
				if (i != 0 && !isPortOpen(i)) {
					port = i;
					break;
				}
			}
		}
		log.info("Udp discover service listen at port: " + port);
		DatagramSocket socket = null;
		// One 256-byte buffer is reused for every packet, so longer probes are truncated.
		byte[] bytes = new byte[256];
		try {
			socket = new DatagramSocket(port);

			while (true) {
				DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
				try {
					socket.receive(packet);
					// Only the received length is decoded, using the platform default charset.
					String data = new String(bytes, 0, packet.getLength());
					log.info(String.format("Receive UDP discovery: %s:%d - %s", packet.getAddress().getHostAddress(), packet.getPort(), data));
					data = this.getResponse(data);
					// A null response means the probe was ignored, and no reply is sent.
					if (data == null) {
						continue;
					}
					byte[] reply = data.getBytes();
					packet = new DatagramPacket(reply, reply.length, packet.getAddress(), packet.getPort());
					socket.send(packet);
					// Pauses 300 ms after each reply before receiving again.
					Thread.sleep(300);
				} catch (Exception e) {
					// Per-packet errors are printed and the loop continues; only a failure to open
					// the socket ends run.
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			// Socket could not be opened; stop the service
			log.error("Udp discover service failed at port: " + port, e);
		} finally {
			IOUtils.closeQuietly(socket);
		}
	}

	public String getResponse(String request) {
		try {
			JSONObject o = JSON.parseObject(request);
			// The scanner name is compared case-insensitively, and any parse error returns null
			// through the catch.
			if (!"Winpower".equalsIgnoreCase(o.getString("scanRequestFrom"))) {
				return null;
			}
			// getBooleanValue yields false when "start" is missing, so the event fires only for an
			// explicit true.
			if (o.getBooleanValue("start")) {
				EventBus.getInstance().fireEvent("forceconnect", null, o);
			}
			Map<String, Object> map = this.getAttributes();
			return new JSONObject(map).toJSONString();
		} catch (Exception e) {
			return null;
		}
	}
}
