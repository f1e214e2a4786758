/*
 * Builds the log configuration Source for one plug-in and hands it to
 * DefaultRaldaNorLoggerManager. findLogConfSource checks whether the plug-in has its own
 * conf/log.xconf under the RaldaNor root; if so it uses the plug-in pair of paths, otherwise the
 * server log.server.xconf pair. The chosen pair becomes a FallbackFileSource, with a file under
 * the conf root as primary and the file under the RaldaNor root as fallback.
 */
package com.raldanor.common.strategy.scriptlet;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.DefaultRaldaNorLoggerManager;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogConfigureException;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.source.FallbackFileSource;
import com.raldanor.source.Source;
import com.raldanor.source.SourceFactory.SourceCreateException;

import java.io.File;

/**
 * <p>
 * Plugin specific {@link RaldaNorLoggerManager} instance. This class will
 * implement a fallback strategy that gracefully fallback to RaldaNor logger
 * configuration when a plugin logger configuration files cannot be found.
 * 
 */
class ScriptletLoggerManager extends DefaultRaldaNorLoggerManager {

    private static final Log itsLog = LogFactory
            .getLog(ScriptletLoggerManager.class);

    ScriptletLoggerManager(final String plugin, final String rootContext,
            final String efRoot) throws LogConfigureException {
        super(findLogConfSource(plugin, efRoot), rootContext, efRoot);
    }

    /**
     * This constructor searches under Utils.getEfRoot(). The other one searches under the given
     * efRoot and only forwards rootContext.
     */
    ScriptletLoggerManager(String plugin) throws LogConfigureException {
        super(findLogConfSource(plugin));
    }

    private static Source findLogConfSource(String plugin) {
        return findLogConfSource(plugin, Utils.getEfRoot());
    }

    private static Source findLogConfSource(String plugin, final String efroot) {
        final String pluginLogPathSuffix = "plugins" + File.separator + plugin
                + File.separator + "conf" + File.separator + "log.xconf";
        final String confPluginLogPathSuffix = "plugins" + File.separator
                + plugin + File.separator + "log.xconf";

        final String efLogPathSuffix = "conf" + File.separator
                + "log.server.xconf";
        final String confEfLogPathSuffix = "raldanor" + File.separator
                + "log.server.xconf";

        Source source = null;
        String logPathSuffix = null;
        String confLogPathSuffix = null;

        if (!Utils.isVoid(plugin)) {
            // Only the fallback location is tested for existence. For plugin foo that is
            // efroot/plugins/foo/conf/log.xconf, and if it exists the primary becomes
            // confroot/plugins/foo/log.xconf.
            if (new File(efroot, pluginLogPathSuffix).exists()) {
                logPathSuffix = pluginLogPathSuffix;
                confLogPathSuffix = confPluginLogPathSuffix;

                itsLog.debug("Found log.xconf file for plugin ("
                        + plugin + ")");
            }
        }

        // This branch is also taken for a void plugin name, giving fallback
        // efroot/conf/log.server.xconf and primary confroot/raldanor/log.server.xconf.
        if (null == logPathSuffix) {
            logPathSuffix = efLogPathSuffix;
            confLogPathSuffix = confEfLogPathSuffix;

            itsLog.debug("Using system log.server.xconf file for plugin ("
                    + plugin + ")");
        }

        final File fallbackFile = new File(efroot, logPathSuffix);
        final File primaryFile = new File(Utils.getEfConfRoot(),
                confLogPathSuffix);

        try {
            source = new FallbackFileSource(primaryFile, fallbackFile);
        } catch (SourceCreateException exc) {
            itsLog.error("Error loading plugin ("
                    + plugin + ") log configuration file.", exc);
        }

        return source;
    }

}
