/*
 * Reports one metric per data source of the filesystem resource, each named "filesystem." followed
 * by the source name. produceMetrics refreshes the resource with updateData before it reads
 * getDsList. If the refresh throws, it logs the error and returns an empty list. A source whose
 * value is null is logged and skipped, so the list can hold fewer entries than there are sources.
 */
package com.ef.statistics.metrics;

import com.ef.statistics.resources.FileSystem;
import com.ef.statistics.rrd.DataSource;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

public class FilesystemMetrics implements MetricType {

    Log log;
    FileSystem filesystemResource;

    /**
     * The log comes from the environment and is named after this class's runtime name.
     */
    public FilesystemMetrics(ScriptletEnvironment raldanor, FileSystem filesystemResource){
        if(raldanor==null)
            throw new IllegalArgumentException("raldanor cannot be null");
        if(filesystemResource==null)
            throw new IllegalArgumentException("filesystemResource cannot be null");

        log = raldanor.getLog(getClass().getName());
        this.filesystemResource=filesystemResource;
    }

    public FilesystemMetrics(Log log, FileSystem filesystemResource){
        if(log==null)
            throw new IllegalArgumentException("log cannot be null");
        if(filesystemResource==null)
            throw new IllegalArgumentException("filesystemResource cannot be null");

        this.log=log;
        this.filesystemResource=filesystemResource;
    }

    @Override
    public List<Metric<String>> produceMetrics(){
        List<Metric<String>> metricList = new ArrayList<Metric<String>>();
        try{
            filesystemResource.updateData();
        }catch(Exception ex){
            log.error("Unable to update metrics for Filesystem: ", ex);
            return metricList;
        }

        for(DataSource ds : filesystemResource.getDsList()){
            Double dsValue = ds.getValue();
            if(dsValue!=null) {
                // For example, a source named "root" with the value 42.0 gives "filesystem.root" =
                // "42.0".
                metricList.add(new Metric<String>("filesystem."
                        + ds.getName(), ds.getValue().toString()));
            }else{
                log.error("(FilesystemMetrics) Unable to collect values for: " + ds.getName());
            }
        }
        return metricList;
    }
}
