/*
 * Merges the metrics of several MetricType sources into one list, so a group of collectors can be
 * used wherever a single collector is expected.
 */
package com.ef.statistics.metrics;

import java.util.ArrayList;
import java.util.List;

public class CompositeMetrics implements MetricType {

    List<MetricType> metricTypes = new ArrayList<MetricType>();

        public void add(MetricType mt) {
            metricTypes.add(mt);
        }

        @Override
        public List<Metric<String>> produceMetrics() {
            List<Metric<String>> metricsList = new ArrayList<Metric<String>>();
            // Sources run in the order they were added, and a source added twice is queried twice.
            for(MetricType mt : metricTypes) {
                metricsList.addAll(mt.produceMetrics());
            }
        return metricsList;
    }
}
