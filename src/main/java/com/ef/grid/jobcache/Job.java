package com.ef.grid.jobcache;

import com.ef.EfUtils.JobStatus;

/**
 * A grid job of the job cache, with the status the grid last gave it.
 */
public class Job {

    private final String id;
    private final JobStatus status;

    public Job(final String id, final JobStatus status) {
        this.id = id;
        this.status = status;
    }

    /**
     * @return the job's id on its grid and cluster, as "grid/cluster/jobid"
     */
    public String getId() {
        return this.id;
    }

    public JobStatus getStatus() {
        return this.status;
    }
}
