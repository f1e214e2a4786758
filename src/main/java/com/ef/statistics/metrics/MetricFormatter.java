/*
 * Turns one string-valued metric into its output text.
 */
package com.ef.statistics.metrics;

public interface MetricFormatter {
    public String format(Metric<String> metric);
}
