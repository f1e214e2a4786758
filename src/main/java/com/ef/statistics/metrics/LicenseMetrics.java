/*
 * Reports the license token count as one metric named after the licensed component,
 * "licenses.<component>.tokens". produceMetrics refreshes the resource with updateData first, and
 * a refresh that throws is logged and yields an empty list. Component and tokens are read once
 * after the refresh, and both must be non-null for the metric to be added.
 */
package com.ef.statistics.metrics;

import com.ef.statistics.resources.License;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

public class LicenseMetrics implements MetricType {
    License licenseResource;
    Log log;

    public LicenseMetrics(ScriptletEnvironment raldanor, License licenseResource){
        if(raldanor==null)
            throw new IllegalArgumentException("raldanor cannot be null");
        if(licenseResource==null)
            throw new IllegalArgumentException("licenseResource cannot be null");

        this.licenseResource=licenseResource;
        log = raldanor.getLog(getClass().getName());
    }

    public LicenseMetrics(Log log, License licenseResource){
        if(log==null)
            throw new IllegalArgumentException("log cannot be null");
        if(licenseResource==null)
            throw new IllegalArgumentException("licenseResource cannot be null");
        this.licenseResource=licenseResource;
        this.log=log;
    }

    @Override
    public List<Metric<String>> produceMetrics(){
        List<Metric<String>> metricList = new ArrayList<Metric<String>>();
        try{
            licenseResource.updateData();
        }catch(Exception ex){
            log.error("Unable to update metrics for Licenses: ", ex);
            return metricList;
        }

        String component = licenseResource.getComponent();
        Integer tokens   = licenseResource.getTokens();
        if(component!=null && tokens!=null) {
            // For example, component "core" with 5 tokens gives "licenses.core.tokens" = "5".
            metricList.add(new Metric<String>("licenses."
                    + component +".tokens", tokens.toString()));
        }else{
            // When only tokens is missing, the component appears in the message. When the
            // component is missing, it prints as "null".
            log.error("(LicenseMetrics) Unable to collect values for: " + component);
        }

        return metricList;
    }
}
