package com.ef.grid.jobcache;

import com.ef.EfUtils.JobStatus;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Gives the status of a set of jobs: Running while one runs, else Pending while one waits, else
 * Suspended while one is suspended or interrupted, else Unknown while the grid knows one no more
 * than that; once all have ended, Done when all are done and Failed otherwise.
 */
public final class CompositeJobStatusEvaluator {

    private CompositeJobStatusEvaluator() {
    }

    public static CompositeJobStatus getCompositeStatus(final List<Job> jobs) {
        final Set<JobStatus> statuses = EnumSet.noneOf(JobStatus.class);
        for (final Job job : jobs) {
            statuses.add(job.getStatus());
        }
        if (statuses.contains(JobStatus.Running)) {
            return CompositeJobStatus.Running;
        }
        if (statuses.contains(JobStatus.Pending)) {
            return CompositeJobStatus.Pending;
        }
        if (statuses.contains(JobStatus.Suspended) || statuses.contains(JobStatus.Interrupted)) {
            return CompositeJobStatus.Suspended;
        }
        if (statuses.contains(JobStatus.Unknown)) {
            return CompositeJobStatus.Unknown;
        }
        statuses.remove(JobStatus.Done);
        return statuses.isEmpty() ? CompositeJobStatus.Done : CompositeJobStatus.Failed;
    }
}
