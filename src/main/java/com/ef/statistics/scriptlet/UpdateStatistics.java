/*
 * Refreshes the statistics databases in one pass and reports the outcome as an XML element. The
 * global database is updated first, then one per server (local, then each remote) whose status is
 * OK, then one per license list entry, and finally the user-count databases for the EF Base and
 * Web Services licenses when their elements exist. Servers not reporting OK are only logged, so
 * they do not fail the run. Any exception stops the remaining updates and is returned as an error
 * element instead of being thrown.
 */
package com.ef.statistics.scriptlet;

import com.ef.EFError;
import com.ef.EFSuccess;
import com.ef.statistics.LicenseUtils;
import com.ef.statistics.Utils;
import com.ef.statistics.rrd.EfRRDb;
import com.ef.statistics.rrd.EfRemoteRRDb;
import com.ef.statistics.rrd.LicenseRRDb;
import com.ef.statistics.rrd.UsersRRDb;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServerInfo;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UpdateStatistics extends AbstractStatsScriptlet
{

    public UpdateStatistics(final ScriptletEnvironment raldanor)
    {
        super(raldanor);
    }

    public final Element run()
    {
        Element element;
        getLog().debug("Updating Statistics.");
        try
        {
            final long before = System.currentTimeMillis();
            getLog().debug("Updating global statistics...");
            // The global database is handled before any server is queried, so a failure here
            // aborts every later server and license update.
            final EfRRDb efDb = new EfRRDb(raldanor(), Utils.getEfDbName());
            efDb.createOrUpdateRRDb();
            getLog().debug("Updating local server statistics...");
            final ServerInfo serverInfo = raldanor().getPerformance().getLocalServer();
            // Only an OK status leads to an update; any other status just logs a warning, and the
            // run goes on to the remote servers.
            if (ServerInfo.Status.OK == serverInfo.getStatus())
            {
                final EfRemoteRRDb serverDb = new EfRemoteRRDb(raldanor(), Utils.getEfDbName(serverInfo.getHost()), serverInfo);
                serverDb.createOrUpdateRRDb();
            } else
            {
                getLog().warn("Server " + serverInfo.getHost() + " is unavailable.");
            }
            for (final ServerInfo remoteInfo : raldanor().getPerformance().getRemoteServers())
            {
                getLog().debug("Updating remote server (" + remoteInfo.getHost() + ") statistics...");
                if (ServerInfo.Status.OK == remoteInfo.getStatus())
                {
                    final EfRemoteRRDb remoteServerDb = new EfRemoteRRDb(raldanor(), Utils.getEfDbName(remoteInfo.getHost()),
                            remoteInfo);
                    remoteServerDb.createOrUpdateRRDb();
                } else
                {
                    getLog().warn("Server " + remoteInfo.getHost() + " is unavailable.");
                }
            }
            // A null list skips license statistics entirely, while an empty list simply runs the
            // loop zero times.
            final NodeList licenses = LicenseUtils.getLicensesListElem(raldanor());
            if (licenses != null)
            {
                getLog().debug("Updating licenses statistics...");
                for (int i = 0; i < licenses.getLength(); i++)
                {
                    // Each entry is cast to Element, so a node of another kind would throw and
                    // turn the whole run into an error result.
                    final Element elem = (Element) licenses.item(i);
                    final LicenseRRDb db = new LicenseRRDb(raldanor(), elem);
                    db.createOrUpdateRRDb();
                }
            }
            final Element ef = LicenseUtils.getEfBaseLicenseElem(raldanor());
            if (ef != null)
            {
                getLog().debug("Updating EF Base users statistics...");
                final UsersRRDb db = new UsersRRDb(raldanor(), ef);
                db.createOrUpdateRRDb();
            }
            final Element ews = LicenseUtils.getWebServicesLicenseElem(raldanor());
            if (ews != null)
            {
                getLog().debug("Updating Web Services users statistics...");
                final UsersRRDb db = new UsersRRDb(raldanor(), ews);
                db.createOrUpdateRRDb();
            }
            // Reached only when every earlier createOrUpdateRRDb call has returned without
            // throwing.
            element = new EFSuccess("DBs updated correctly.").toElement();
            final long now = System.currentTimeMillis();
            // Timing is logged only for successful runs; the error path records no duration.
            getLog().info("Updated statistics in " + (now - before) + " ms. ");
        } catch (final Exception e)
        {
            // Databases updated before the failure keep their new data; nothing is rolled back.
            getLog().error("Error updating statistics.", e);
            element = new EFError(e).toElement();
        }
        return element;
    }
}
