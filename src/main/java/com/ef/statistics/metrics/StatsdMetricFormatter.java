/*
 * Renders a metric as a newline-terminated StatsD gauge line, such as "cpu.loadAvg:0.5|g", or as
 * "" when the name or value is null.
 */
package com.ef.statistics.metrics;

public class StatsdMetricFormatter implements MetricFormatter {
    @Override
    public String format(Metric<String> metric){

        if(metric.name==null || metric.value==null)
            return "";

        return String.format("%s:%s|g\n", metric.name, metric.value);
    }
}
