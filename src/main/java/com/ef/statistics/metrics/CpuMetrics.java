/*
 * Turns the CPU resource's load average into a single "cpu.loadAvg" metric. Each produceMetrics
 * call refreshes the resource with updateData and only then reads getLoadAvg. A failed refresh or
 * a missing value gives an empty list and an error log instead of an exception.
 */
package com.ef.statistics.metrics;

import com.ef.statistics.resources.Cpu;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

public class CpuMetrics implements MetricType {

    Cpu cpuResource;
    Log log;

    /**
     * The log comes from the environment and is named after this class's runtime name. cpuResource
     * is checked before the environment.
     */
    public CpuMetrics(ScriptletEnvironment raldanor, Cpu cpuResource){
        if(cpuResource==null)
            throw new IllegalArgumentException("cpuResource cannot be null");
        if(raldanor==null)
            throw new IllegalArgumentException("raldanor cannot be null");

        log = raldanor.getLog(getClass().getName());
        this.cpuResource=cpuResource;
    }

    public CpuMetrics(Log log, Cpu cpuResource){
        if(cpuResource==null)
            throw new IllegalArgumentException("cpuResource cannot be null");
        if(log==null)
            throw new IllegalArgumentException("log cannot be null");

        this.log=log;
        this.cpuResource=cpuResource;
    }

    @Override
    public List<Metric<String>> produceMetrics(){
        List<Metric<String>> metricList = new ArrayList<Metric<String>>();
        try{
            cpuResource.updateData();
        }catch(Exception ex){
            log.error("Unable to update metrics for CPU: ", ex);
            // Returning an empty list rather than throwing lets a CompositeMetrics loop still
            // collect the other sources' metrics.
            return metricList;
        }
        Double loadAvg = cpuResource.getLoadAvg();
        if(loadAvg!=null) {
            // For example, a load average of 0.5 yields the name "cpu.loadAvg" with the value
            // "0.5".
            metricList.add(new Metric<String>("cpu.loadAvg",loadAvg.toString()));
        }else{
            log.error("(CpuMetrics) Unable to collect values for: loadAvg");
        }
        return metricList;
    }
}
