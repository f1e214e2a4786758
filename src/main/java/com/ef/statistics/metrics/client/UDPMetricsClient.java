/*
 * Sends metric strings as UTF-8 UDP datagrams to one fixed address and port over a socket supplied
 * by the caller. The constructor rejects null arguments and out-of-range ports. sendMetrics
 * concatenates metrics into packets kept under MAX_PACKET_SIZE bytes and passes each one to
 * sendPacket, which drops blank text and sends the rest.
 */
package com.ef.statistics.metrics.client;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.google.common.base.Charsets;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UDPMetricsClient implements MetricsClient {
	
	static final int MIN_PORT = 1;
	static final int MAX_PORT = 65535;

	/** Max size of a packet sent over UDP. */
	static final int MAX_PACKET_SIZE = 512;

	DatagramSocket socket;
	InetAddress addr;
	int port;
	Log log;
	
	public UDPMetricsClient(ScriptletEnvironment raldanor, InetAddress addr, int port, DatagramSocket socket) {
		if (raldanor == null) {
			throw new IllegalArgumentException("raldanor cannot be null");
		}
		if (addr == null) {
			throw new IllegalArgumentException("address cannot be null");
		}
		if (port < MIN_PORT || port > MAX_PORT) {
			throw new IllegalArgumentException("Invalid port number");
		}
		if (socket == null) {
			throw new IllegalArgumentException("socket cannot be null");
		}
				
		this.addr = addr;
		this.port = port;
		this.socket = socket;
		this.log = raldanor.getLog(getClass().getName());
	}
	
	/** {@inheritDoc}*/
	public void sendMetrics(List<String> metricList) throws IOException {
		if (metricList == null) {
			throw new IllegalArgumentException("Metric list cannot be null");
		}
		
		StringBuilder packetString = new StringBuilder();
		// Before a metric is appended, its UTF-8 size plus the pending packet's size is checked:
		// with 500 bytes pending, a 12-byte metric makes 512, so the 500 bytes go out first.
		// Metrics are joined with no separator, so any delimiter must already be part of each
		// string.
		for (String metric : metricList) {
			/* Send out the packet once it is full. */
			if (metric.getBytes(Charsets.UTF_8).length + packetString.toString().getBytes(Charsets.UTF_8).length >= MAX_PACKET_SIZE) {
				sendPacket(packetString.toString());
				
				// After sending a packet, reset and start building the next one.
				packetString.setLength(0);
			}
			
			packetString.append(metric);
		}
		
		sendPacket(packetString.toString());
	}
	
	private void sendPacket(String message) throws IOException {
		// An empty list reaches here with empty text, and so does the reset before the first
		// metric, so neither sends anything.
		if (StringUtils.isBlank(message)) {
			return;
		}

		byte[] buffer = message.getBytes(Charsets.UTF_8);
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length, addr, port);
		socket.send(packet);
	}
}
