/*
 * Gathers performance snapshots: the local one directly, and one for each other cluster member.
 * For those members, a serializable task goes through each Hazelcast instance's "performance"
 * executor, and the code waits up to ten seconds for each answer. A member that fails or doesn't
 * answer in time is logged and listed as an error entry for its host.
 */
package com.raldanor.common.strategy.scriptlet;

import com.hazelcast.cluster.Member;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.raldanor.common.utils.log.LogFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Performance snapshots of this server and of the other members of its cluster.
 */
public class Performance {

    /**
     * Members are asked one after another, so the waits add up: three silent members block for
     * about 30 seconds.
     */
    private static final long REMOTE_TIMEOUT_S = 10;

    public ServerInfo getLocalServer() {
        return ServerInfo.newLocalServer();
    }

    /**
     * Each other member takes its own snapshot; one that doesn't answer in time is in error.
     */
    public Iterable<ServerInfo> getRemoteServers() {
        final List<ServerInfo> servers = new ArrayList<ServerInfo>();
        for (final HazelcastInstance instance : Hazelcast.getAllHazelcastInstances()) {
            for (final Member member : instance.getCluster().getMembers()) {
                if (!member.localMember()) {
                    servers.add(snapshotOf(instance, member));
                }
            }
        }
        return servers;
    }

    private ServerInfo snapshotOf(final HazelcastInstance instance, final Member member) {
        try {
            // submitToMember runs call() on that member, so the snapshot is taken there; get
            // blocks for at most REMOTE_TIMEOUT_S.
            return instance.getExecutorService("performance").submitToMember(new LocalServer(), member)
                    .get(REMOTE_TIMEOUT_S, TimeUnit.SECONDS);
        } catch (final Exception e) {
            LogFactory.getLog(getClass()).warn("no performance data from (" + member + ")", e);
            return ServerInfo.newErrorServer(member.getAddress().getHost());
        }
    }

    /**
     * Serializable so Hazelcast can ship it to the member; static so it carries no reference to
     * the enclosing Performance.
     */
    private static class LocalServer implements Callable<ServerInfo>, Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public ServerInfo call() {
            return ServerInfo.newLocalServer();
        }
    }
}
