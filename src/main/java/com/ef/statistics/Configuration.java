package com.ef.statistics;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * This class collects all the configuration parameters set from properties 
 * files.
 *
 */
public final class Configuration {
    /**
     * Step value: time interval of collected data (seconds).
     * @param raldanor
     * @return 
     */
    public static Integer getStep(ScriptletEnvironment raldanor) {
        // The value is read on every call and is not cached. A non-numeric setting throws
        // NumberFormatException instead of falling back to 60.
        return Integer.valueOf(raldanor.getEnvironment().getProperty("ADMIN_RRDB_STEP", "60"));
    }

    /**
     * The Heartbeat value defines the maximum number of seconds that may pass between 
     * two updates of this data source before the value of the data source is assumed 
     * to be *UNKNOWN*.
     * @param raldanor
     * @return 
     */
    public static Integer getHeartbeat(ScriptletEnvironment raldanor) {
        return Integer.valueOf(raldanor.getEnvironment().getProperty("ADMIN_RRDB_HEARTBEAT", "120"));
    }

    /**
     * The Xfiles Factor defines what part of a consolidation interval may be made up from
     * *UNKNOWN* data while the consolidated value is still regarded as known.
     * It is given as the ratio of allowed *UNKNOWN* PDPs to the number of PDPs in the
     * interval. Thus, it ranges from 0 to 1 (exclusive).
     * @param raldanor
     * @return 
     */
    public static Double getXff(ScriptletEnvironment raldanor) {
        // The value is parsed without a range check, so a setting outside 0 to 1 is returned
        // unchanged. A non-numeric setting throws NumberFormatException.
        return Double.valueOf(raldanor.getEnvironment().getProperty("ADMIN_RRDB_ARCHIVES_XFF", "0.5"));
    }

    /**
     * Number of PDP archived values for set of archives.  
     * @param raldanor
     * @return 
     */
    public static Integer getArchivesRowsNo(ScriptletEnvironment raldanor) {
        // Parsed the same way as the step, so a non-numeric value throws rather than defaulting to
        // 1440.
        return Integer.valueOf(raldanor.getEnvironment().getProperty("ADMIN_RRDB_ARCHIVES_ROWS", "1440"));
    }

    /**
     * Number of PDP steps used for the 1rst archive.
     * @param raldanor
     * @return 
     */
    public static Integer getFirstArchiveSteps(ScriptletEnvironment raldanor) {
        return Integer.valueOf(raldanor.getEnvironment().getProperty("ADMIN_RRDB_ARCHIVE_1_STEP", "1"));
    }

    /**
     * Number of PDP steps used for the 2nd archive.
     * @param raldanor
     * @return 
     */
    public static Integer getSecondArchiveSteps(ScriptletEnvironment raldanor) {
        return Integer.valueOf(raldanor.getEnvironment().getProperty("ADMIN_RRDB_ARCHIVE_2_STEP", "7"));
    }

    /**
     * Number of PDP steps used for the 3rd archive.
     * @param raldanor
     * @return 
     */
    public static Integer getThirdArchiveSteps(ScriptletEnvironment raldanor) {
        return Integer.valueOf(raldanor.getEnvironment().getProperty("ADMIN_RRDB_ARCHIVE_3_STEP", "30"));
    }

    /**
     * Graph width.
     * @param raldanor
     * @return 
     */
    public static Integer getGraphWidth(ScriptletEnvironment raldanor) {
        return Integer.valueOf(raldanor.getEnvironment().getProperty("ADMIN_RRDB_GRAPH_WIDTH", "270"));
    }

    /**
     * Graph height.
     * @param raldanor
     * @return 
     */
    public static Integer getGraphHeight(ScriptletEnvironment raldanor) {
        return Integer.valueOf(raldanor.getEnvironment().getProperty("ADMIN_RRDB_GRAPH_HEIGHT", "130"));
    }

    /**
     * Graph image extension.
     * @param raldanor
     * @return 
     */
    public static String getGraphImageExt(ScriptletEnvironment raldanor) {
        return raldanor.getEnvironment().getProperty("ADMIN_RRDB_GRAPH_IMAGE_EXT", "png");
    }

    /**
     * Graph time interval number.
     * @param raldanor
     * @return 
     */
    public static Integer getGraphTimeIntervalNumber(ScriptletEnvironment raldanor) {
        // Zero or a negative count makes both interval getters loop zero times. They then return
        // empty lists, and the fallback does not apply.
        return Integer.valueOf(raldanor.getEnvironment().getProperty("ADMIN_RRDB_GRAPH_TIME_INTERVAL_NUMBER", "3"));
    }

    /**
     * Graph time intervals, in hours.
     * @param raldanor
     * @return 
     */
    public static List<Integer> getGraphTimeIntervals(ScriptletEnvironment raldanor) {
        final List<Integer> timeIntervals = new ArrayList<>();

        // The bound is re-read from the properties on every iteration. Keys run from 1 to N
        // inclusive, so N=3 reads ADMIN_RRDB_GRAPH_TIME_INTERVAL_1 to _3.
        for (int i = 1; i < getGraphTimeIntervalNumber(raldanor) + 1; i++) {
            // A missing key yields the -1 marker. A non-numeric value throws NumberFormatException
            // instead.
            timeIntervals.add(Integer.valueOf(raldanor.getEnvironment().getProperty("ADMIN_RRDB_GRAPH_TIME_INTERVAL_" + i, "-1")));
        }
        // One missing entry discards every configured interval. For example, N=3 with only keys 1
        // and 2 set still returns 6, 24 and 168 hours.
        if (timeIntervals.contains(-1)) {
            timeIntervals.clear();
            timeIntervals.add(6);
            timeIntervals.add(24);
            timeIntervals.add(7 * 24);
        }
        return timeIntervals;
    }

    /**
     * Graph time interval labels.
     * @param raldanor
     * @return 
     */
    public static List<String> getGraphTimeIntervalLabels(ScriptletEnvironment raldanor) {
        final List<String> intervalLabels = new ArrayList<>();

        // The same key numbering as the intervals, with a "_LABEL" suffix. A key set to an empty
        // string counts as missing.
        for (int i = 1; i < getGraphTimeIntervalNumber(raldanor) + 1; i++) {
            intervalLabels.add(raldanor.getEnvironment().getProperty("ADMIN_RRDB_GRAPH_TIME_INTERVAL_" + i + "_LABEL", ""));
        }
        // One missing label restores the default labels, one per interval, since XmlUtils pairs
        // labels with intervals by index: "Last Day", "Last Week", else "Last <hours> Hours".
        if (intervalLabels.contains("")) {
            intervalLabels.clear();
            for (final int hours : getGraphTimeIntervals(raldanor)) {
                intervalLabels.add(hours == 24 ? "Last Day" : hours == 7 * 24 ? "Last Week" : "Last " + hours + " Hours");
            }
        }
        return intervalLabels;
    }

    /**
     * Returns the command used for retrieving the filesystem information.
     * @param raldanor
     * @return the command
     */
    public static String getFsInfoScript(ScriptletEnvironment raldanor) {
        // The default path is expanded on every call, even when the property is set. If EF_ROOT is
        // not defined, the ${EF_ROOT} placeholder stays in the returned path.
        return raldanor.getEnvironment().getProperty("ADMIN_SCRIPT_FS_INFO", Utils.expand("${EF_ROOT}/plugins/admin/bin/get.fsinfo.sh", raldanor.getEnvironment()));
    }

    /**
     * Return the number of days before license expiration, used to trigger warning
     * message.
     * @param raldanor
     * @return number of days
     */
    public static Integer getLicenseExpirationEarlyWarning(ScriptletEnvironment raldanor) {
        // Compared inclusively against the remaining days in LicenseUtils.isLicenseExpiring.
        return Integer.valueOf(raldanor.getEnvironment().getProperty("ADMIN_LICENSE_EXPIRATION_EARLY_WARNING", "30"));
    }

    /**
     * Private Constructor to prevent instantiation.
     */
    private Configuration() {
    }

}
