package com.ef.statistics.metrics.client;

import java.io.IOException;
import java.util.List;

/**  Client for sending a set of metrics. */
public interface MetricsClient {
	/**
	 * Sends all the metrics 
	 * 
	 * @param metricList set of metrics to send
	 * @throws IOException if any error occurs while sending the metrics.
	 */
	void sendMetrics(List<String> metricList) throws IOException;
}
