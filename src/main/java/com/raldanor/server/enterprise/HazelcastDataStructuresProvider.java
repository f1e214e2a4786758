/*
 * Starts one embedded Hazelcast member at construction and serves every shared structure from it:
 * the session map, per-license atomic counters from the CP subsystem, an executor for tasks run on
 * all members, and member addresses. The member binds to loopback only and has every join
 * mechanism turned off, so it never finds peers and each server is a cluster of one. dispose shuts
 * the member down and belongs last in the object's life.
 */
package com.raldanor.server.enterprise;

import com.raldanor.common.license.SessionDetails;
import com.hazelcast.cluster.Member;
import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.cp.IAtomicLong;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.picocontainer.Disposable;

/**
 * The shared structures in an embedded Hazelcast member. The member listens on the loopback
 * interface only, in a cluster of its own name, and joins no other member (no multicast, no
 * TCP/IP members, no discovery): the cluster is this server.
 */
public class HazelcastDataStructuresProvider implements FullDataStructureProvider, Disposable {

    private static final String CLUSTER_NAME = "raldanor-portal";
    private static final String LOOPBACK = "127.0.0.1";

    private final HazelcastInstance hazelcast;

    public HazelcastDataStructuresProvider() {
        final Config config = new Config();
        config.setClusterName(CLUSTER_NAME);
        config.setClassLoader(getClass().getClassLoader());
        // bind.any set to false makes the member bind only to the interfaces listed below, not to
        // every interface.
        config.setProperty("hazelcast.phone.home.enabled", "false");
        config.setProperty("hazelcast.socket.bind.any", "false");
        final NetworkConfig network = config.getNetworkConfig();
        network.getInterfaces().setEnabled(true).addInterface(LOOPBACK);
        final JoinConfig join = network.getJoin();
        // All three join mechanisms are off, so no second member can join this one.
        join.getMulticastConfig().setEnabled(false);
        join.getTcpIpConfig().setEnabled(false);
        join.getAutoDetectionConfig().setEnabled(false);
        // The member starts here, so any start-up failure surfaces from the constructor.
        hazelcast = Hazelcast.newHazelcastInstance(config);
    }

    @Override
    public IMap<String, SessionDetails> getSessionMap() {
        // The same name yields the same distributed map on each call.
        return hazelcast.getMap("raldanor.sessions");
    }

    @Override
    public IAtomicLong getLicenseCounter(String licenseId) {
        // One counter per license id, for example "raldanor.license.L1".
        return hazelcast.getCPSubsystem().getAtomicLong("raldanor.license." + licenseId);
    }

    @Override
    public void execute(Callable<Void> task, long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        // The futures are awaited one after another, so the timeout applies to each member in
        // turn. The first failure or timeout throws, and the remaining futures are not awaited.
        for (Future<Void> result : hazelcast.getExecutorService("raldanor.tasks").submitToAllMembers(task).values()) {
            result.get(timeout, unit);
        }
    }

    @Override
    public String getLocalMember() {
        // The host only, without the port.
        return hazelcast.getCluster().getLocalMember().getAddress().getHost();
    }

    @Override
    public Collection<String> getMembers() {
        final Collection<String> members = new ArrayList<>();
        for (Member member : hazelcast.getCluster().getMembers()) {
            // The address's full text, unlike getLocalMember's bare host.
            members.add(member.getAddress().toString());
        }
        return members;
    }

    @Override
    public void dispose() {
        hazelcast.shutdown();
    }
}
