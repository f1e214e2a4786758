/*
 * Publishes four job counts from the jobs resource as "jobs.done", "jobs.pending", "jobs.running"
 * and "jobs.total", in that order. Each produceMetrics call first runs updateData. If that throws,
 * the error is logged and an empty list is returned. Each count then goes through addMetric, which
 * drops a null count with a log entry, so one missing count does not stop the others.
 */
package com.ef.statistics.metrics;

import com.ef.statistics.resources.Jobs;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class JobMetrics implements MetricType {

    Jobs jobsResource;
    Log log;

    /**
     * The environment is checked before the resource. The log is named after this class's runtime
     * name.
     */
    public JobMetrics(ScriptletEnvironment raldanor, Jobs jobsResource){
        if(raldanor==null)
            throw new IllegalArgumentException("raldanor cannot be null");
        if(jobsResource==null)
            throw new IllegalArgumentException("jobsResource cannot be null");
        this.jobsResource=jobsResource;
        log = raldanor.getLog(getClass().getName());
    }

    public JobMetrics(Log log, Jobs jobsResource){
        if(log==null)
            throw new IllegalArgumentException("log cannot be null");
        if(jobsResource==null)
            throw new IllegalArgumentException("jobsResource cannot be null");
        this.jobsResource=jobsResource;
        this.log=log;
    }

    @Override
    public List<Metric<String>> produceMetrics(){
        List<Metric<String>> metricList = new ArrayList<Metric<String>>();
        try{
            jobsResource.updateData();
        }catch(Exception ex){
            log.error("Unable to update metrics for Jobs: ", ex);
            return metricList;
        }

        addMetric(metricList, "jobs.done", jobsResource.getDoneCount());
        addMetric(metricList, "jobs.pending", jobsResource.getPendingCount());
        addMetric(metricList, "jobs.running", jobsResource.getRunningCount());
        addMetric(metricList, "jobs.total", jobsResource.getTotalCount());

        return metricList;
    }

    /**
     * A blank name or a null value is logged, without naming the metric, and skipped. The names
     * passed in are constants, so only a null value triggers this. For example, a done count of 3
     * yields "jobs.done" = "3".
     */
    private void addMetric(List<Metric<String>> metricList, String metricName, Integer metricValue){

        if(StringUtils.isBlank(metricName) || metricValue==null) {
            log.error("(JobMetrics) Unable to retrieve metric");
            return;
        }

        metricList.add(new Metric<String>(metricName, metricValue.toString()));
    }
}
