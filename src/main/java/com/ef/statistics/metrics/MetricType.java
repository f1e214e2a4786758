/*
 * A source that collects its current metrics as a list of string values.
 */
package com.ef.statistics.metrics;

import java.util.List;

public interface MetricType {
    public List<Metric<String>> produceMetrics();
}
