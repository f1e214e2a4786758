/*
 * Gathers one snapshot of server metrics as StatsD-formatted strings. getMetricList puts the
 * metric sources into one CompositeMetrics: CPU, the session spooler filesystem, jobs, each
 * license, memory, the spoolers and, when a base license element exists, users. It then formats
 * every produced metric and keeps the non-empty results. CPU and memory read only the local
 * server. The spooler directories come from system properties when they are set, and otherwise
 * from two levels above the statistics spooler.
 */
package com.ef.statistics.scriptlet;

import com.ef.statistics.LicenseUtils;
import com.ef.statistics.Utils;
import com.ef.statistics.metrics.CompositeMetrics;
import com.ef.statistics.metrics.CpuMetrics;
import com.ef.statistics.metrics.FilesystemMetrics;
import com.ef.statistics.metrics.JobMetrics;
import com.ef.statistics.metrics.LicenseMetrics;
import com.ef.statistics.metrics.MemoryMetrics;
import com.ef.statistics.metrics.Metric;
import com.ef.statistics.metrics.MetricFormatter;
import com.ef.statistics.metrics.SpoolerMetrics;
import com.ef.statistics.metrics.StatsdMetricFormatter;
import com.ef.statistics.metrics.UserMetrics;
import com.ef.statistics.resources.Cpu;
import com.ef.statistics.resources.FileSystem;
import com.ef.statistics.resources.Jobs;
import com.ef.statistics.resources.License;
import com.ef.statistics.resources.Memory;
import com.ef.statistics.resources.Spoolers;
import com.ef.statistics.resources.Users;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServerInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MetricsCollector {

    private final ScriptletEnvironment raldanor;

    public MetricsCollector(final ScriptletEnvironment raldanor) {
        this.raldanor = raldanor;
    }

    public List<String> getMetricList() {

        final List<String> result = new ArrayList<>();

        final CompositeMetrics compositeMetrics = new CompositeMetrics();
        final MetricFormatter statsdFormatter =
                new StatsdMetricFormatter();

        // Fetched once and shared by the CPU and memory sources, so both describe the same server.
        final ServerInfo localServerInfo = raldanor.getPerformance().getLocalServer();
        compositeMetrics.add(new CpuMetrics(raldanor, new Cpu(raldanor, localServerInfo)));
        compositeMetrics.add(new FilesystemMetrics(raldanor, new FileSystem(raldanor, getSessionSpoolersPath(), "session Spoolers")));
        compositeMetrics.add(new JobMetrics(raldanor, new Jobs(raldanor)));
        final NodeList licenses = LicenseUtils.getLicensesListElem(raldanor);
        // A null list means no license metrics are added; the other sources are still collected.
        if (licenses != null) {
            for (int i=0; i<licenses.getLength(); i++) {
                compositeMetrics.add(new LicenseMetrics(raldanor, new License(raldanor, (Element) licenses.item(i))));
            }
        }
        compositeMetrics.add(new MemoryMetrics(raldanor, new Memory(raldanor, localServerInfo)));
        compositeMetrics.add(new SpoolerMetrics(raldanor, new Spoolers(raldanor, getSpoolersPath())));
        final Element efBaseElem = LicenseUtils.getEfBaseLicenseElem(raldanor);
        // User metrics are built from the base license element, so they are skipped when it is
        // absent.
        if (efBaseElem != null) {
            compositeMetrics.add(new UserMetrics(raldanor, new Users(raldanor, efBaseElem)));
        }

        for (final Metric<String> metric : compositeMetrics.produceMetrics()) {
            final String metricFormatted = statsdFormatter.format(metric);
            // An empty formatted string counts as a failure. It is logged and left out, so the
            // returned list can be shorter than the number of metrics produced.
            if (metricFormatted.equals("")) {
                raldanor.getLog(this.getClass().getName()).error("Unable to format metrics");
            } else {
                result.add(metricFormatted);
            }
        }
        return result;
    }

    private String getSessionSpoolersPath() {
        // The system property EF_SESSION_SPOOLER_DIR takes precedence. Otherwise the grandparent
        // of the statistics spooler is used; for example, /data/spool/stats/ef gives /data/spool.
        // The default path is computed even when the property is set.
        return System.getProperty(
                "EF_SESSION_SPOOLER_DIR",
                new File(Utils.getStatisticsSpooler(raldanor).getPath()).getParentFile().getParentFile().getAbsolutePath()
        );
    }

    private String getSpoolersPath() {
        // Same rule using the EF_SPOOLER_DIR property and the statistics spooler path string.
        return System.getProperty(
                "EF_SPOOLER_DIR",
                new File(Utils.getStatisticsSpoolerPath(raldanor)).getParentFile().getParentFile().getAbsolutePath()
        );
    }
}
