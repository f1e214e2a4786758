package com.ef.statistics.scriptlet;

import com.ef.statistics.Utils;
import com.ef.statistics.rrd.EfRRDb;
import com.ef.statistics.rrd.EfRemoteRRDb;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServerInfo;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * This scriptlet is used to get servers load statistics.
 */
public class ServerLoad extends AbstractStatsScriptlet {

    /**
     * Default public constructor.
     *
     * @param ef the handler to the RaldaNor context
     */
    public ServerLoad(final ScriptletEnvironment ef) {

        super(ef);
    }

    /**
     * Default public method
     * @return A node with the servers load statistics.
     */
    public final Element run() {

        // Used to create the response node.
        final StatsToXml statsToXml = new StatsToXml();

        // The local EfRRDb entry comes first, followed by one EfRemoteRRDb entry per server.
        statsToXml.addServerLoad(new EfRRDb(raldanor(), Utils.getEfDbName()));
        for (final EfRemoteRRDb remoteStats : efRemoteRRDbList()) {
            statsToXml.addServerLoad(remoteStats);
        }

        return statsToXml.toElement();
    }

    /**
     * The local server always comes first, named by its host like the remote servers, followed by
     * getRemoteServers in the order returned. The method is protected, so a subclass can supply
     * another list.
     */
    protected List<EfRemoteRRDb> efRemoteRRDbList() {

        final List<EfRemoteRRDb> remoteStats = new ArrayList<>();
        final ServerInfo localServerInfo = raldanor().getPerformance().getLocalServer();
        remoteStats.add(
                new EfRemoteRRDb(raldanor(),
                        Utils.getEfDbName(localServerInfo.getHost()),
                        localServerInfo));
        for (final ServerInfo remoteServerInfo : raldanor().getPerformance().getRemoteServers()) {
            remoteStats.add(
                    new EfRemoteRRDb(raldanor(),
                            Utils.getEfDbName(remoteServerInfo.getHost()),
                            remoteServerInfo));
        }

        return remoteStats;
    }

}
