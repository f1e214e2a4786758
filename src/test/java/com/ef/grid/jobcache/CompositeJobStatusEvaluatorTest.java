/*
 * Checks how CompositeJobStatusEvaluator folds the statuses of several jobs into one composite
 * status, and which status names CompositeJobStatus.isFinalStatus accepts as final.
 */
package com.ef.grid.jobcache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ef.EfUtils.JobStatus;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CompositeJobStatusEvaluatorTest {

    /**
     * Builds one Job per given status, each with a distinct id taken from its position in the
     * list, and returns the evaluator's composite verdict for all of them.
     */
    private static CompositeJobStatus of(final JobStatus... statuses) {
        final List<Job> jobs = new ArrayList<Job>();
        for (final JobStatus status : statuses) {
            jobs.add(new Job("lsf//" + jobs.size(), status));
        }
        return CompositeJobStatusEvaluator.getCompositeStatus(jobs);
    }

    @Test
    void jobsThatWaitComeBeforeEndedOnesAndOneThatFailedFailsThemAll() {
        // One waiting job outweighs ended ones: Done, Suspended and Pending give Pending, while
        // all Done gives Done and a single Exit among them gives Failed.
        assertEquals(CompositeJobStatus.Pending, of(JobStatus.Done, JobStatus.Suspended, JobStatus.Pending));
        assertEquals(CompositeJobStatus.Done, of(JobStatus.Done, JobStatus.Done));
        assertEquals(CompositeJobStatus.Failed, of(JobStatus.Done, JobStatus.Exit));
        assertTrue(CompositeJobStatus.isFinalStatus("Failed"));
        // Both a non-final name and null must give false.
        assertFalse(CompositeJobStatus.isFinalStatus("Pending") || CompositeJobStatus.isFinalStatus(null));
    }
}
