/*
 * Reports the resource's logged count as the single metric "users.logged". produceMetrics
 * refreshes the resource with updateData and reads getLogged afterwards. A refresh that throws and
 * a null count are each logged, and either one yields an empty list.
 */
package com.ef.statistics.metrics;

import com.ef.statistics.resources.Users;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

public class UserMetrics implements MetricType {
    Log log;
    Users usersResource;

    /**
     * The log is taken from the environment and named after this class's runtime name.
     */
    public UserMetrics(ScriptletEnvironment raldanor, Users usersResource){
        if(raldanor==null)
            throw new IllegalArgumentException("raldanor cannot be null");
        if(usersResource==null)
            throw new IllegalArgumentException("usersResource cannot be null");
        log = raldanor.getLog(getClass().getName());
        this.usersResource=usersResource;
    }

    public UserMetrics(Log log, Users usersResource){
        if(log==null)
            throw new IllegalArgumentException("log cannot be null");
        if(usersResource==null)
            throw new IllegalArgumentException("usersResource cannot be null");
        this.log=log;
        this.usersResource=usersResource;
    }


    @Override
    public List<Metric<String>> produceMetrics(){
        List<Metric<String>> metricList = new ArrayList<Metric<String>>();
        try{
            usersResource.updateData();
        }catch(Exception ex){
            log.error("Unable to update metrics for Users: ", ex);
            return metricList;
        }
        Integer logged = usersResource.getLogged();
        if(logged!=null) {
            // For example, a logged count of 7 gives "users.logged" = "7".
            metricList.add(new Metric<String>("users.logged", logged.toString()));
        }else{
            log.error("(UserMetrics) Unable to collect values for: logged");
        }
        return metricList;
    }
}
