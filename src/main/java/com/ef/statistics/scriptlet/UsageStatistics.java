/*
 * Gathers current user counts for the EF Base and Web Services licenses, each only when its
 * license element exists, plus usage from the global database, and returns them together as a
 * single XML element.
 */
package com.ef.statistics.scriptlet;

import com.ef.statistics.LicenseUtils;
import com.ef.statistics.Utils;
import com.ef.statistics.rrd.EfRRDb;
import com.ef.statistics.rrd.UsersRRDb;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import org.w3c.dom.Element;

public class UsageStatistics extends AbstractStatsScriptlet
{

    public UsageStatistics(final ScriptletEnvironment raldanor)
    {
        super(raldanor);
    }

    public final Element run()
    {
        final StatsToXml stats = new StatsToXml();
        //EF Base current users
        final Element ef = LicenseUtils.getEfBaseLicenseElem(raldanor());
        if (ef != null)
        {
            stats.add(new UsersRRDb(raldanor(), ef));
        }
        //Webservices current users
        final Element ews = LicenseUtils.getWebServicesLicenseElem(raldanor());
        if (ews != null)
        {
            stats.add(new UsersRRDb(raldanor(), ews));
        }
        // Global usage is added in every case, even when neither license element is present.
        stats.addUsage(new EfRRDb(raldanor(), Utils.getEfDbName()));
        return stats.toElement();
    }
}
