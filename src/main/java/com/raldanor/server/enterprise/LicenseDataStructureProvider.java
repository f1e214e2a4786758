package com.raldanor.server.enterprise;

import com.raldanor.common.license.SessionDetails;
import com.hazelcast.cp.IAtomicLong;
import com.hazelcast.map.IMap;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The structures the cluster's servers share for licensing: the HTTP sessions and a token counter
 * per license.
 */
public interface LicenseDataStructureProvider extends DistributedDataStructureProvider {

    /**
     * @return the sessions of the cluster, keyed by container session id
     */
    IMap<String, SessionDetails> getSessionMap();

    IAtomicLong getLicenseCounter(String licenseId);

    /**
     * Runs the task on every member of the cluster and waits for all of them.
     */
    void execute(Callable<Void> task, long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException;
}
