package com.ef.statistics.scriptlet;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import org.w3c.dom.Node;

/**
 * This scriptlet is used to get licenses statistics.
 */
public class LicensesStatistics extends AbstractStatsScriptlet {

    /**
     * Default public constructor.
     *
     * @param ef the handler to the RaldaNor context
     */
    public LicensesStatistics(final ScriptletEnvironment ef) {

        super(ef);
    }

    /**
     * Default public method
     * @return A node with the licenses statistics.
     */
    public final Node run() {

        // Used to create the response node.
        final StatsToXml statsToXml = new StatsToXml();
        // The response holds the license status and, when it has no ef:error, a usage element
        // under each license.
        statsToXml.addLicenseNode(raldanor().getLicenseStatus());
        return statsToXml.toElement();
    }

}
