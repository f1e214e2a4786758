/*
 * Sends one snapshot of metrics to a StatsD server over UDP and reports the outcome as a success
 * or error element. run reads STATSD_ADDR and STATSD_PORT from the environment and returns success
 * without sending when both are empty. Otherwise it resolves the address and checks the port, then
 * collects the metrics and sends them through one datagram socket that is closed afterwards.
 */
package com.ef.statistics.scriptlet;

import com.ef.EFError;
import com.ef.EFSuccess;
import com.ef.statistics.metrics.client.UDPMetricsClient;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;

public class PushMetrics {

    static final int MIN_PORT = 1;
    static final int MAX_PORT = 65535;

    ScriptletEnvironment raldanor;

    public PushMetrics(final ScriptletEnvironment raldanor) {
        Preconditions.checkNotNull(raldanor, "raldanor cannot be null");
        this.raldanor = raldanor;
    }

    public Element run() {
        Properties raldanorEnv = raldanor.getEnvironment();
        // StatsD counts as disabled only when both properties are empty or absent; if just one is
        // set, execution goes on to the checks below.
        if (raldanorEnv.getProperty("STATSD_ADDR", "").isEmpty()
            && raldanorEnv.getProperty("STATSD_PORT", "").isEmpty()) {
            return new EFSuccess("StatsD is disabled").toElement();
        }
        InetAddress addr;
        try {
            addr = InetAddress.getByName(raldanorEnv.getProperty("STATSD_ADDR"));
        } catch (UnknownHostException e) {
            return new EFError("Unknown StatsD host address", e.getMessage()).toElement();
        }
        int port;
        try {
            // parseInt throws NumberFormatException, a subclass of IllegalArgumentException, for a
            // missing or non-numeric value, and the catch below turns it into an error element. A
            // value such as 70000 parses but fails the range check.
            port = Integer.parseInt(raldanorEnv.getProperty("STATSD_PORT"));
            if (port < MIN_PORT || port > MAX_PORT) {
                return new EFError("Invalid StatsD port number", String.format("Port must be between %d - %d", MIN_PORT, MAX_PORT)).toElement();
            }
        } catch (IllegalArgumentException e) {
            return new EFError("Invalid StatsD port number value", e.getMessage()).toElement();
        }

        // try-with-resources closes the socket whether sending succeeds or throws. Metrics are
        // collected only after the socket has opened.
        try (
            DatagramSocket socket = new DatagramSocket()) {
            final List<String> metrics = new MetricsCollector(raldanor).getMetricList();
            UDPMetricsClient client = new UDPMetricsClient(raldanor, addr, port, socket);
            client.sendMetrics(metrics);
        } catch (IOException e) {
            return new EFError("Unable to push metrics", e.getMessage()).toElement();
        }
        return new EFSuccess("Metrics sent successfully").toElement();
    }
}
