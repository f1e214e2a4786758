/*
 * Reports used and free memory from the memory resource as "memory.used" and "memory.free".
 * produceMetrics runs updateData first and, when that throws, logs the error and returns an empty
 * list. Each value then passes through addMetric, which skips a null value with a log entry so the
 * other value can still be reported.
 */
package com.ef.statistics.metrics;

import com.ef.statistics.resources.Memory;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MemoryMetrics implements MetricType {

    Log log;
    Memory memoryResource;

    /**
     * The log is taken from the environment and named after this class's runtime name.
     */
    public MemoryMetrics(ScriptletEnvironment raldanor, Memory memoryResource){
        if(raldanor==null)
            throw new IllegalArgumentException("raldanor cannot be null");
        if(memoryResource==null)
            throw new IllegalArgumentException("memoryResource cannot be null");

        log = raldanor.getLog(getClass().getName());
        this.memoryResource=memoryResource;
    }

    public MemoryMetrics(Log log, Memory memoryResource){
        if(log==null)
            throw new IllegalArgumentException("log cannot be null");
        if(memoryResource==null)
            throw new IllegalArgumentException("memoryResource cannot be null");

        this.log=log;
        this.memoryResource=memoryResource;
    }

    @Override
    public List<Metric<String>> produceMetrics(){
        List<Metric<String>> metricList = new ArrayList<Metric<String>>();
        try{
            memoryResource.updateData();
        }catch(Exception ex){
            log.error("Unable to update metrics for Memory: ", ex);
            return metricList;
        }
        addMetric(metricList, "memory.used", memoryResource.getUsed());
        addMetric(metricList, "memory.free", memoryResource.getFree());

        return metricList;
    }

    /**
     * Takes Long values, unlike the Integer counts in the other collectors. A blank name or a null
     * value is logged, without naming the metric, and skipped. For example, a used value of 1024
     * gives "memory.used" = "1024".
     */
    private void addMetric(List<Metric<String>> metricList, String metricName, Long metricValue){

        if(StringUtils.isBlank(metricName) || metricValue==null) {
            log.error("(MemoryMetrics) Unable to retrieve metric");
            return;
        }

        metricList.add(new Metric<String>(metricName, metricValue.toString()));
    }
}
