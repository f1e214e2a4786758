/*
 * Reports the spooler count as "spoolers.total" and the session count as "spoolers.session".
 * produceMetrics refreshes the resource with updateData before it reads either count. If the
 * refresh throws, it logs the error and returns an empty list. Each count goes through addMetric,
 * which skips a null count with an error log, so one missing count leaves the other in the result.
 */
package com.ef.statistics.metrics;

import com.ef.statistics.resources.Spoolers;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SpoolerMetrics implements MetricType {

    Spoolers spoolerResource;
    Log log;

    /**
     * The environment is checked before the resource. The log is named after this class's runtime
     * name.
     */
    public SpoolerMetrics(ScriptletEnvironment raldanor, Spoolers spoolerResource){

        if(raldanor==null)
            throw new IllegalArgumentException("raldanor cannot be null");
        if(spoolerResource==null)
            throw new IllegalArgumentException("spoolerResource cannot be null");

        this.spoolerResource=spoolerResource;
        log = raldanor.getLog(getClass().getName());
    }

    public SpoolerMetrics(Log log, Spoolers spoolerResource){
        if(log==null)
            throw new IllegalArgumentException("log cannot be null");
        if(spoolerResource==null)
            throw new IllegalArgumentException("spoolerResource cannot be null");

        this.spoolerResource=spoolerResource;
        this.log=log;
    }

    @Override
    public List<Metric<String>> produceMetrics(){
        List<Metric<String>> metricList = new ArrayList<Metric<String>>();
        try{
            spoolerResource.updateData();
        }catch(Exception ex){
            log.error("Unable to update metrics for Spoolers: ", ex);
            return metricList;
        }

        addMetric(metricList, "spoolers.total", spoolerResource.getCount());
        addMetric(metricList, "spoolers.session", spoolerResource.getSessionsCount());

        return metricList;
    }

    /**
     * A blank name or a null value is logged, without naming the metric, and dropped. The names
     * passed in are constants, so only a null value triggers this. For example, 2 sessions gives
     * "spoolers.session" = "2".
     */
    private void addMetric(List<Metric<String>> metricList, String metricName, Integer metricValue){

        if(StringUtils.isBlank(metricName) || metricValue==null) {
            log.error("(SpoolerMetrics) Unable to retrieve metric");
            return;
        }

        metricList.add(new Metric<String>(metricName, metricValue.toString()));
    }
}
