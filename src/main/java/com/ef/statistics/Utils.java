package com.ef.statistics;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.raldanor.repository.SpoolerDetails;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Properties;

/**
 * This class includes utility methods that are used from multiple sources.
 *
 */
public final class Utils {

    /**
     * EF internal statistics database name.
     */
    private static final String EF_DB_NAME = "efstatistics";

    /**
     * Name of this plugin, used for logging.
     */
    private static final String PLUGIN_NAME = "admin";

    /**
     * Name of metadata value flag used to find Statistics Spooler.
     * @see findRRDSpooler
     */
    private static final String EF_STATISTICS_METADATA = "EF_STATISTICS";

    /**
     * Spooler containing rrd files.
     * @see findRRDSpooler
     */
    private static volatile SpoolerDetails rrdSpooler = null;

    /**
     * Generic separator in graph image name.
     */
    public static final String GRAPH_NAME_SEPARATOR = "_";

    /**
     * Returns a String representation of a size value using the correct scale 
     * (K, M, G..) factor into account.
     * @param bytes byte size.
     * @param si use IEEE-SI conversion.
     * @param showUnitOfMeasure show/hide unit of measure.
     * @return 
     */
    public static String humanReadableByteCount(Long bytes, boolean si, boolean showUnitOfMeasure) {
        final int kbDecimal = 1000;
        final int kbBinary = 1024;
        int unit = si ? kbDecimal : kbBinary;
        String result = "";
        // Values below one unit, including negatives, are returned as plain digits. The " B"
        // suffix is added only in SI mode. A null argument throws on unboxing.
        if (bytes < unit) {
            result = bytes.toString();
            if (si && showUnitOfMeasure) {
                result = result + " B";
            }
        } else {
            // For example, binary 1536: log(1536)/log(1024) is about 1.06, so exp is 1 and number
            // is 1.5. "%.0f" then prints "2 K".
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            double number = bytes / Math.pow(unit, exp);
            if (showUnitOfMeasure) {
                // exp is at most 6 for any long, so charAt(exp - 1) stays inside the six-letter
                // string. Binary prefixes get no "B" suffix.
                String post = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "B" : "");
                result = String.format("%.0f %s", number, post);
            } else {
                result = String.format("%.0f", number);
            }
        }
        return result;
    }

    /**
     * Check if array is empty.
     * @param array double array.
     * @return true if it's empty, false otherwise.
     */
    public static boolean isEmpty(final double[] array) {
        return array == null || array.length == 0;
    }

    /**
     * Finds the Statistics Spooler.
     * @param raldanor the ScriptletEnvironment instance.
     * @return Statistics Spooler.
     */
    private static SpoolerDetails findRRDSpooler(final ScriptletEnvironment raldanor) {
        SpoolerDetails spooler = null;
        try {
            String currentSpoolerUri = raldanor.getEnvironment().getProperty("EF_SPOOLER_URI");
            String currentSpoolerPath = raldanor.getEnvironment().getProperty("EF_SPOOLER");

            // Only spoolers whose metadata has EF_STATISTICS exactly "true" match.
            List<SpoolerDetails> spoolers = raldanor.queryAllSpoolers("metadata." + EF_STATISTICS_METADATA + "=\"true\"");

            if (spoolers.isEmpty()) {
                raldanor.getLog(getPluginName()).debug("No statistics spooler found. Assigning the current spooler: (" + currentSpoolerPath + ")");
                // Without a statistics spooler, the current spooler is adopted and marked with
                // this metadata and an unlimited TTL, so later lookups find it.
                spooler = raldanor.getSpooler(currentSpoolerUri);
                spooler.setTTL("forever");
                spooler.setMetadata(EF_STATISTICS_METADATA, "true");
            } else {
                // With several matches the first one returned wins, and a warning lists the count.
                spooler = spoolers.get(0);
                if (spoolers.size() > 1) {
                    raldanor.getLog(getPluginName()).warn("Found (" + spoolers.size() + ") statistics spoolers. Using (" + spooler.getPath() + ")");
                }
                raldanor.getLog(getPluginName()).debug("Statistics spooler found: (" + spooler.getPath() + ")");
            }
        } catch (Exception e) {
            // On any failure the method returns null.
            raldanor.getLog(getPluginName()).error("Error getting Statistics Spooler.", e);
        }
        return spooler;
    }

    /**
     * Returns the Statistics Spooler.
     * @param raldanor the ScriptletEnvironment instance.
     * @return spooler
     */
    public static SpoolerDetails getStatisticsSpooler(ScriptletEnvironment raldanor) {
        // double null-check
        if (rrdSpooler == null) {
            // The found spooler is kept in a static field for the life of the class. A null result
            // is not kept, so the next call searches again.
            synchronized (Utils.class) {
                if (rrdSpooler == null) {
                    rrdSpooler = findRRDSpooler(raldanor);
                }
            }
        }
        return rrdSpooler;
    }

    /**
     * Returns the Statistics Spooler path.
     * @param raldanor the ScriptletEnvironment instance.
     * @return spooler
     */
    public static String getStatisticsSpoolerPath(ScriptletEnvironment raldanor) {
        // Throws NullPointerException when no statistics spooler could be found or created.
        return getStatisticsSpooler(raldanor).getPath();
    }

    /**
     * Writes in a file.
     * @param filePath the file path.
     * @param content the content of the file.
     * @param log the ScriptletEnvironment log.
     */
    public static void writeFile(final String filePath, final String content, final Log log) {
        File file = new File(filePath);
        try {
            // createNewFile returns false only if another process created the file in between. An
            // existing file is truncated and overwritten.
            if (file.exists() || file.createNewFile()) {
                // Written in the platform default charset, so readers must use the same encoding.
                try (final Writer writer = new OutputStreamWriter(new FileOutputStream(file.getAbsoluteFile()), Charset.defaultCharset())) {
                    writer.write(content);
                }
            } else {
                log.error("It's weird to be here, error creating file (" + file.getAbsolutePath() + ")");
            }
        } catch (IOException exc) {
            // IO errors are only logged. The caller gets no signal that the write failed.
            log.error("Error creating file (" + file.getAbsolutePath() + ")", exc);
        }
    }

    /**
     * Private Constructor to prevent instantiation.
     */
    private Utils() {
    }

    /**
     * Gets name of EF internal statistics DB.
     * @param databaseName the database name.
     * @return name of EF internal statistics DB.
     */
    public static String getEfDbName(final String databaseName) {
        // For example, "mydb" gives "mydb_efstatistics".
        return databaseName + GRAPH_NAME_SEPARATOR + EF_DB_NAME;
    }

    /**
     * Gets name of EF internal statistics DB.
     * @return name of EF internal statistics DB.
     */
    public static String getEfDbName() {
        return EF_DB_NAME;
    }

    /**
     * Gets the name of this plugin.
     * @return name of this plugin.
     */
    public static String getPluginName() {
        return PLUGIN_NAME;
    }

    /**
     * Expands a string, using a Properties object.
     * @param value the string to expand.
     * @param properties the Properties object, containing infos for expaning the string.
     * @return the expanded string.
     */
    public static String expand(final String value, final Properties properties) {
        // With no properties nothing can resolve, so the input is returned unchanged.
        if (value == null || properties == null || properties.size() == 0) {
            return value;
        }

        if (!(value.contains("${") || value.contains("$("))) {
            return value;
        }

		// $(...) is expanded first, then ${...}. A $(...) value that contains ${...} is therefore
		// resolved in the second pass, but not the reverse.
		return expandUsingDelimiter("${", '}', expandUsingDelimiter("$(", ')', value, properties), properties);
    }

    private static String expandUsingDelimiter(final String startDelimiter, final char endDelimiter,
                                               final String value, final Properties properties) {
        if (value == null) {
            return null;
        }

        int p = value.indexOf(startDelimiter, 0);
        if (p == -1) {
            return value;
        }

        final StringBuilder sb = new StringBuilder(value.length());

        final int max = value.length();
        int i = 0;
        while (p < max) {
            if (p > i) {
                sb.append(value.substring(i, p));
                i = p;
            }
            int pe = p;
            // The scan starts at the start delimiter, whose characters never equal the end
            // delimiter, and stops at the first end delimiter. Nested placeholders are not matched
            // as a pair.
            while (pe < max && value.charAt(pe) != endDelimiter) {
                pe++;
            }

            // An unterminated placeholder is copied verbatim along with the rest of the string.
            if (pe == max) {
                sb.append(value.substring(p, pe));
                break;
            }

            final String prop = value.substring(p + startDelimiter.length(), pe);
            // "${/}" or "$(/)" expands to the platform file separator.
            if (prop.equals("/")) {
                sb.append(File.separatorChar);
            } else {
                // An unknown key defaults to itself and is re-emitted with its delimiters, so
                // unresolved placeholders survive. A property whose value equals its own name is
                // treated the same way.
                final String val = properties.getProperty(prop, prop);
                if (val.equals(prop)) {
                    sb.append(startDelimiter);
                    sb.append(val);
                    sb.append(endDelimiter);
                } else {
                    sb.append(val);
                }
            }
            i = pe + 1;
            p = value.indexOf(startDelimiter, i);
            if (p != -1) {
                continue;
            }

            if (i < max) {
                sb.append(value.substring(i, max));
            }

            break;
        }

        final String result = sb.toString();
        // Expansion repeats while placeholders remain and the text still changes. For example,
        // with A=x and B=${A}, "${B}/y" becomes "${A}/y" and then "x/y".
        if (!result.contains(startDelimiter) || result.equals(value)) {
            return result;
        }

		return expandUsingDelimiter(startDelimiter, endDelimiter, result, properties);
    }

    /**
     * Converts String List into array.
     * @param lines the lines List.
     * @return String array.
     */
    public static String[] getArray(final List<String> lines) {
        // A null list throws NullPointerException.
        return lines.toArray(new String[lines.size()]);
    }

}
