/*
 * Finds service providers on the local network and stores their ServiceInfo in results, keyed by
 * MqttUtils.getMqttAddress, so a second find of the same address replaces the first.
 * scanLocalNetwork first listens two seconds for mDNS services of the given type. Unless mDnsOnly
 * is set, it then walks each local subnet sending a JSON scan request over UDP until one host
 * answers. detectRemoteHost aims at a single host, first with a unicast mDNS PTR query and then
 * with the UDP request. Every reply becomes a ServiceEvent and passes through serviceResolved, the
 * same path JmDNS callbacks take.
 */
package com.sydalor.sps.utils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.DNSIncoming;
import javax.jmdns.impl.DNSOutgoing;
import javax.jmdns.impl.DNSQuestion;
import javax.jmdns.impl.DNSRecord;
import javax.jmdns.impl.ServiceInfoImpl;
import javax.jmdns.impl.constants.DNSConstants;
import javax.jmdns.impl.constants.DNSRecordClass;
import javax.jmdns.impl.constants.DNSRecordType;

public class ServiceDetector implements ServiceListener {

	/**
	 * Only scanLocalNetwork clears this map, so detectRemoteHost adds to what earlier calls found.
	 */
	private final Map<String, ServiceInfo> results = new HashMap<>();
	/**
	 * Holds "localIps", a List<String> set once in the constructor, and "useIp", the source
	 * address picked by the latest subnet scan.
	 */
	private final Map<String, Object> context = new HashMap<>();
	private final String type;

	public ServiceDetector(String type) {
		this.type = type;

		context.put("localIps", getLocalIps());
	}

	/**
	 * Added and removed events are ignored. Only resolved events carry the info kept in results.
	 */
	@Override
	public void serviceAdded(ServiceEvent event) {
		return;
	}

	@Override
	public void serviceRemoved(ServiceEvent event) {
		return;
	}

	@Override
	public void serviceResolved(ServiceEvent event) {
		ServiceInfo serviceInfo = event.getInfo();
		results.put(MqttUtils.getMqttAddress(serviceInfo), event.getInfo());
	}

	/**
	 * The mDNS phase blocks for two seconds, and its results arrive through listener callbacks
	 * during that time. The UDP phase stops at the first answering host, so it adds at most one
	 * result. A silent address can hold the scan up to 10 seconds for each of the three ports.
	 */
	public void scanLocalNetwork(boolean mDnsOnly) throws Exception {
		results.clear();

		// find device via mDNS
		JmDNS jmDNS = JmDNS.create();
		jmDNS.addServiceListener(type, this);
		Thread.sleep(2000);
		jmDNS.removeServiceListener(type, this);
		jmDNS.close();

		if (mDnsOnly) {
			return;
		}

		// find device via UDP
		for (String localIp : getCachedLocalIps()) {
			// Only local addresses that SUBNET_PATTERN matches are scanned, and group 1 is the
			// value passed to ipIterator.
			Matcher matcher = MqttUtils.SUBNET_PATTERN.matcher(localIp);
			if (matcher.find() == false) {
				continue;
			}
			String subnet = matcher.group(1);
			// useIp stays in context after the scan, so later detectViaUDP calls send only from
			// this address; detectRemoteHost removes it to send from every local address.
			context.put("useIp", localIp);

			Iterator<String> iter = MqttUtils.ipIterator(subnet);
			while (iter.hasNext()) {
				String ip = iter.next();
				// Skips this machine's own address.
				if (localIp.equals(ip)) {
					continue;
				}
				try {
					if (detectViaUDP(ip)) {
						return;
					}
				} catch (Exception ignore) {
				}
			}
		}
	}

	/**
	 * Nothing is returned and errors are swallowed, so callers read results afterwards. A DNS
	 * answer skips the UDP step.
	 */
	public void detectRemoteHost(String remoteHost) {
		boolean found = false;
		try {
			found = detectViaDNS(remoteHost);
		} catch (Exception ignore) {}

		if (found) {
			return;
		}

		try {
			// With useIp removed, detectViaUDP tries every local address as the source.
			context.remove("useIp");
			detectViaUDP(remoteHost);
		} catch (Exception ignore) {}
	}

	@SuppressWarnings("unchecked")
	private List<String> getCachedLocalIps() {
		return (List<String>) context.get("localIps");
	}

	/**
	 * For each local IP in turn, binds a socket to it and sends one PTR question for type directly
	 * to destinationIp on the mDNS port. It then sleeps 100 ms and waits up to 250 ms for a reply.
	 * The first valid response is converted and recorded. A failure on one source address moves on
	 * to the next, and the method returns false when none answers.
	 */
	private boolean detectViaDNS(String destinationIp) throws SocketException, IOException, UnknownHostException {
		for (String sourceIp : getCachedLocalIps()) {
			DNSOutgoing out = new DNSOutgoing(DNSConstants.FLAGS_QR_QUERY);
			DNSQuestion question = DNSQuestion.newQuestion(type, DNSRecordType.TYPE_PTR, DNSRecordClass.CLASS_IN, false);
			out.addQuestion(question);
			
			SocketAddress srcAddress = new InetSocketAddress(sourceIp, 0);
			InetAddress dstAddress = InetAddress.getByName(destinationIp);
			DatagramSocket socket = new DatagramSocket(srcAddress);
			
			byte[] data = out.data();
			DatagramPacket packet = new DatagramPacket(data, data.length, dstAddress, DNSConstants.MDNS_PORT);
			try {
				socket.setSoTimeout(250);
				socket.send(packet);
				
				Thread.sleep(100);
				
				byte[] buf = new byte[DNSConstants.MAX_MSG_ABSOLUTE];
				packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);

				DNSIncoming msg = new DNSIncoming(packet);
				if (msg.isValidResponseCode()) {
					ServiceEvent event = createServiceEvent(msg);
					serviceResolved(event);
					return true;
				}
			} catch (Exception ignore) {
			} finally {
				socket.close();
			}
		}
		return false;
	}

	/**
	 * Tries ports 6787, 6788 and 6789 in order for each allowed source address, opening a new
	 * socket per port with a 10 second receive timeout. When useIp is set, only that source
	 * address is used. The first non-empty reply is parsed by UdpResultData and recorded.
	 */
	private boolean detectViaUDP(String destinationIp) throws SocketException, IOException, UnknownHostException {
		String useIp = (String) context.get("useIp");
		for (String sourceIp : getCachedLocalIps()) {
			if (useIp != null && !useIp.equals(sourceIp)) {
				continue;
			}

			SocketAddress srcAddress = new InetSocketAddress(sourceIp, 0);
			InetAddress dstAddress = InetAddress.getByName(destinationIp);

			DatagramSocket socket = null;

			byte[] content = "{\"scanRequestFrom\":\"sps\"}".getBytes();
			int[] ports = {6787, 6788, 6789};
			for (int port : ports) {
				try {
					socket = new DatagramSocket(srcAddress);

					DatagramPacket packet = new DatagramPacket(content, content.length, dstAddress, port);

					socket.setSoTimeout(10000);
					socket.send(packet);

					byte[] buf = new byte[1024];
					packet = new DatagramPacket(buf, buf.length);
					socket.receive(packet);

					InetAddress address = packet.getAddress();
					// An empty reply moves on to the next port, and finally closes this socket
					// first.
					if (address == null || packet.getLength() <= 0) {
						continue;
					}
					String response = new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8);
					ServiceEvent event = new UdpResultData(response);
					serviceResolved(event);

					return true;

				} catch (Exception ignore) {} finally {
					if (socket != null) {
						socket.close();
					}
				}
			}
		}

		return false;
	}

	/**
	 * Returns a live view of the map, so later scans change what it shows.
	 */
	public Collection<ServiceInfo> getResults() {
		return results.values();
	}

	public static List<String> getLocalIps() {
		return NetUtils.getLocalIps();
	}

	/**
	 * Returns group 1 of SUBNET_PATTERN for each local IP it matches, keeping their order.
	 * Addresses that do not match are dropped.
	 */
	public static List<String> getLocalSubnets() {
		List<String> subnets;
		{	List<String> localIps = getLocalIps();
			subnets = new ArrayList<>(localIps.size());
			for (String localIp : localIps) {
				Matcher matcher = MqttUtils.SUBNET_PATTERN.matcher(localIp);
				if (matcher.find()) {
					subnets.add( matcher.group(1));
				}
			}
		}
		return subnets;
	}

	/**
	 * Builds one ServiceInfo from all answer records. The last address record supplies the address
	 * through getRecordSource, and the service record supplies type, name and port. The text
	 * record's raw bytes come from a reflective getText call, and pointer records are skipped.
	 * Without a service record, type and name stay null and port stays 0.
	 */
	private ServiceEvent createServiceEvent(DNSIncoming msg) throws Exception {
		
		InetAddress address = null;

		String type = null;
		String name = null;

		byte[] text = null;
		int port = 0;
		
		for (DNSRecord record : msg.getAllAnswers()) {
			if (record instanceof DNSRecord.Address) {
				DNSRecord.Address addressRecord = (DNSRecord.Address) record;
				address = addressRecord.getRecordSource();
			} else if (record.getClass() == DNSRecord.Pointer.class) {
				// pointer records carry nothing needed here
			} else if (record.getClass() == DNSRecord.Text.class) {
				DNSRecord.Text textRecord = (DNSRecord.Text) record;
				Method getText = getMethod(textRecord.getClass(), "getText");
				text = (byte[]) getText.invoke(textRecord);
			} else if (record.getClass() == DNSRecord.Service.class) {
				DNSRecord.Service serviceRecord = (DNSRecord.Service) record;
				type = serviceRecord.getType();
				name = serviceRecord.getName();
				port = serviceRecord.getPort();
			}
		}

		ServiceInfoImpl serviceInfo = new ServiceInfoImpl(type, name, "", port, 0, 0, false, text);
		// Picks the reflective addAddress overload by the address's runtime class. An address of
		// any other kind is not added.
		if (address != null) {
			if (address instanceof Inet4Address) {
				getMethod(ServiceInfoImpl.class, "addAddress", Inet4Address.class)
						.invoke(serviceInfo, address);
			} else if (address instanceof Inet6Address) {
				getMethod(ServiceInfoImpl.class, "addAddress", Inet6Address.class)
						.invoke(serviceInfo, address);
			}
		}

		return new ServiceEventData(serviceInfo);
	}

	/**
	 * getDeclaredMethod looks only at methods declared on claz itself, not inherited ones, and
	 * throws NoSuchMethodException when none matches. setAccessible lets a non-public method be
	 * invoked.
	 */
	private Method getMethod(Class<?> claz, String methodName, Class<?>... parameters) throws Exception {
		Method method = claz.getDeclaredMethod(methodName, parameters);
		if (method != null && method.isAccessible() == false) {
			method.setAccessible(true);
		}
		return method;
	}

	/**
	 * Wraps a ServiceInfo built from a unicast DNS reply so serviceResolved can handle it like a
	 * JmDNS event. There is no JmDNS instance, so getDNS gives null, and a new Object serves as
	 * the non-null event source.
	 */
	private class ServiceEventData extends ServiceEvent {
		private static final long serialVersionUID = -5469480084015434177L;
		
		private ServiceInfo serviceInfo;

		public ServiceEventData(ServiceInfo info) {
			super(new Object());
			serviceInfo = info;
		}

		@Override
		public JmDNS getDNS() {
			return null;
		}

		@Override
		public String getType() {
			return serviceInfo.getType();
		}

		@Override
		public String getName() {
			return serviceInfo.getName();
		}

		@Override
		public ServiceInfo getInfo() {
			return serviceInfo;
		}
	}

	/**
	 * Reads the UDP reply with a regex instead of a JSON parser. Only pairs whose value is a
	 * quoted string are kept, in order of first appearance, and a repeated key keeps its last
	 * value.
	 */
	private class UdpResultData extends ServiceEvent {
		
		private static final long serialVersionUID = -8336798769372151456L;

		Pattern kvPair = Pattern.compile("\"(\\S+?)\":\\s*\"(.*?)\"", Pattern.MULTILINE);

		private Map<String, String> props = new LinkedHashMap<>();

		public UdpResultData(String data) {
			super(new Object());
			Matcher matcher = kvPair.matcher(data);
			while (matcher.find()) {
				props.put(matcher.group(1), matcher.group(2));
			}
		}

		@Override
		public JmDNS getDNS() {
			return null;
		}

		@Override
		public String getType() {
			return "_udp.local.";
		}

		@Override
		public String getName() {
			return props.get("type");
		}

		/**
		 * Takes the port from the text after the first ':' in the "address" property, so
		 * "host:1883" gives 1883. Without that property, or without a colon after its first
		 * character, the port stays 8883. A non-numeric suffix makes parseInt throw. A new
		 * UdpServiceInfo is built on each call.
		 */
		@Override
		public ServiceInfo getInfo() {
			int port = 8883;
			String address = props.get("address");
			if (address != null) {
				int i = address.indexOf(':');
				if (i > 0) {
					port = Integer.parseInt(address.substring(i + 1));
				}
			}
			return new UdpServiceInfo(getType(), getName(), port, 1, 1, props);
		}
	}

	/**
	 * Returns the raw "address" property, which may include the port, as both the only URL and the
	 * only host address. getInetAddresses resolves it through MqttUtils.getAddress and wraps a
	 * lookup failure in a RuntimeException.
	 */
	private class UdpServiceInfo extends ServiceInfoImpl {
		
		/**
		 * Holds null when the reply had no "address" property.
		 */
		private String[] address = {null};

		UdpServiceInfo(String type, String name, int port, int weight, int priority, Map<String, ?> props) {
			super(type, name, "", port, weight, priority, false, props);
			this.address[0] = (String) props.get("address");
		}

		@Override
		public String[] getURLs(String protocol) {
			return address;
		}

		@Override
		public String[] getHostAddresses() {
			return address;
		}

		@Override
		public InetAddress[] getInetAddresses() {
			try {
				String ip = MqttUtils.getAddress(address[0], false);
				return new InetAddress[]{InetAddress.getByName(ip)};
			} catch (UnknownHostException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
