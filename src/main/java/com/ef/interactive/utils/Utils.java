package com.ef.interactive.utils;

import com.ef.EFError;
import com.ef.EfUtils;
import com.ef.ServiceParametersBuilder;
import com.ef.XMLUtils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServiceDetails;
import com.raldanor.common.utils.log.Log;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Constants and static utilities used in interactive plugin.
 */
public class Utils {

    /** INTERACTIVE_SESSION_TYPE. */
    public static final String INTERACTIVE_SESSION_TYPE =
        "INTERACTIVE_SESSION_TYPE";

    /** INTERACTIVE_SESSION_STATUS. */
    public static final String INTERACTIVE_SESSION_STATUS =
        "INTERACTIVE_SESSION_STATUS";

    /** INTERACTIVE_SESSION_OS. */
    public static final String INTERACTIVE_SESSION_OS =
        "INTERACTIVE_SESSION_OS";

    /** INTERACTIVE_SESSION_SUBMIT_OPTS. */
    public static final String INTERACTIVE_SESSION_SUBMIT_OPTS =
        "INTERACTIVE_SESSION_SUBMIT_OPTS";

    /** INTERACTIVE_SESSION_JOBMANAGER. */
    public static final String INTERACTIVE_SESSION_JOBMANAGER =
        "INTERACTIVE_SESSION_JOBMANAGER";

    /** INTERACTIVE_SESSION_DELEGATE. */
    public static final String INTERACTIVE_SESSION_DELEGATE =
        "INTERACTIVE_SESSION_DELEGATE";

    /** INTERACTIVE_SESSION_STARTING_HOOK_READY. */
    public static final String INTERACTIVE_SESSION_STARTING_HOOK_READY =
        "INTERACTIVE_SESSION_STARTING_HOOK_READY";

    /** INTERACTIVE_SESSION_STARTING_HOOK_CONFIGURED. */
    public static final String INTERACTIVE_SESSION_STARTING_HOOK_CONFIGURED =
        "INTERACTIVE_SESSION_STARTING_HOOK_CONFIGURED";

    /** INTERACTIVE_SESSION_CLOSING_HOOK_READY. */
    public static final String INTERACTIVE_SESSION_CLOSING_HOOK_READY =
        "INTERACTIVE_SESSION_CLOSING_HOOK_READY";

    /** INTERACTIVE_SESSION_CLOSING_HOOK_CONFIGURED. */
    public static final String INTERACTIVE_SESSION_CLOSING_HOOK_CONFIGURED =
        "INTERACTIVE_SESSION_CLOSING_HOOK_CONFIGURED";

    /** SESSION_URI_PARAM. */
    public static final String SESSION_URI_PARAM = "sessionUri";

    /**
     * Hiding default constructor.
     */
    private Utils() {
    }

    /**
     * Executes service with the specified builder.
     *
     * @param raldanor the context
     * @param service the service to be executed
     * @param resultTag the tag which must be found in the output
     * of the service
     * @param builder the builder
     * @return the resulting XML element
     * @throws ExecuteException if the execution of the service fails
     * @throws TagNotFoundException if the result tag is missing in the output
     */
    public static Element execute(
            final ScriptletEnvironment raldanor,
            final ServiceDetails service, final String resultTag,
            final ServiceParametersBuilder builder)
            throws ExecuteException, TagNotFoundException {

        // The service must run before hasError() and getOutput() are read. The error check comes
        // before the tag lookup.
        builder.execute(raldanor, service.getUri());

        if (builder.hasError()) {
            final EFError efError = builder.getEFError();
            getLog(raldanor).error(
                String.format("An error occurred executing service (%s). "
                        + "Error: %s ",
                        service.getUri(), efError));
            // The output is cast to Element for the exception, and the EFError text becomes its
            // message.
            throw new ExecuteException((Element) builder.getOutput(),
                    efError.toString());
        }

        // The search covers the whole owner document, not just the output node, and takes the
        // first match in document order.
        final Element result = XMLUtils.getFirstElementByTagName(
                builder.getOutput().getOwnerDocument(), resultTag);

        if (result == null) {
            final String message = String.format("Cannot find (%s) tag in "
                    + "output from service (%s).", resultTag,
                    service.getUri());
            // A missing tag is logged only at debug level, while a service error is logged at
            // error level.
            getLog(raldanor).debug(message);
            throw new TagNotFoundException(resultTag, builder.getOutput());
        }

        return result;
    }

    /**
     * Debug logs for interactive sessions.
     */
    private static Log getLog(final ScriptletEnvironment raldanor) {
        return raldanor.getLog(Utils.class.getName());
    }

    /**
     * Returns the configured default for the specified
     * <tt>propertyName</tt>. The property itself is checked first, then the
     * defaults are looked up from most specific to least specific, using
     * the key params as prefixes, e.g. with key params A, B:<br>
     * 1. INTERACTIVE_DEFAULT_A_B_<i>propertyName</i><br>
     * 2. INTERACTIVE_DEFAULT_A_<i>propertyName</i><br>
     * 3. INTERACTIVE_DEFAULT_<i>propertyName</i><br>
     *
     * @param env the properties to look up
     * @param propertyName the name of the property that is requested
     * @param keyParams prefix parameters for lookup
     * @return the value of the most matching property, null if the lookup
     * fails to find any reference
     */
    public static String getDefaults(final Properties env,
                                     final String propertyName,
                                     final String... keyParams) {
        // Only the suffix is uppercased. The root lookup below uses propertyName exactly as given.
        final String configVarSuffix = propertyName.toUpperCase();
        final String rootConfig = env.getProperty(propertyName);

        // first check the short version for the property
        if (!EfUtils.isVoid(rootConfig)) {
            return rootConfig;
        }

        String property = null;

        // The loop counts from all key params down to none. For "queue" with key params lsf and
        // linux it tries INTERACTIVE_DEFAULT_LSF_LINUX_QUEUE, then INTERACTIVE_DEFAULT_LSF_QUEUE,
        // then INTERACTIVE_DEFAULT_QUEUE.
        for (int i = keyParams.length; i >= 0; i--) {
            final StringBuilder key = new StringBuilder();
            key.append("INTERACTIVE_DEFAULT_");

            for (int j = 0; j < i; j++) {
                final String param = keyParams[j];

                // Every param is checked on the first, longest pass. A void key param therefore
                // throws unless the root property is already set.
                if (EfUtils.isVoid(param)) {
                    throw new IllegalArgumentException("Key params to get "
                        + "defaults cannot be void");
                }

                key.append(param.toUpperCase()).append("_");
            }

            key.append(configVarSuffix);

            property = env.getProperty(key.toString());

            // A void value counts as unset, so an empty specific property falls through to a less
            // specific one.
            if (!EfUtils.isVoid(property)) {
                return property;
            }
        }

        return null;
    }

    /**
     * Gets the {@link ServiceDetails} known by the system.
     *
     * @param raldanor the interactive context
     * @param jobmanager the jobmanager name, such as "lsf" or "sge"
     * @param os the OS name, such as "linux"
     * @param serviceId the service identifier
     * @return the service details if available
     */
    public static ServiceDetails getJobManagerService(
            final ScriptletEnvironment raldanor,
            final String jobmanager, final String os,
            final String serviceId) {

        if (EfUtils.isVoid(jobmanager)) {
            throw new IllegalArgumentException("Null jobmanager");
        }
        if (EfUtils.isVoid(os)) {
            throw new IllegalArgumentException("Null os");
        }
        if (EfUtils.isVoid(serviceId)) {
            throw new IllegalArgumentException("Null serviceId");
        }

        final String efRoot =
                raldanor.getEnvironment().getProperty("EF_ROOT");

        // The OS-specific SDF is tried first. For lsf and linux the path is
        // EF_ROOT/plugins/lsf/interactive/services/interactive.lsf.linux.xml and the URI is
        // //interactive.lsf.linux/serviceId.
        String agent = "interactive." + jobmanager + "." + os;

        String sdf = efRoot + "/plugins/" + jobmanager
                + "/" + "interactive/services/" + agent + ".xml";

        // The fallback to interactive.<jobmanager>.xml is not checked again, so getService
        // receives it whether or not it exists.
        if (!raldanor.checkSDF(sdf)) {

            raldanor.getLog("interactive").debug("OS specific SDF not found");

            agent = "interactive." + jobmanager;
            sdf = efRoot + "/plugins/" + jobmanager + "/interactive/"
                + "services/" + agent + ".xml";
        }

        // The agent in the URI matches whichever SDF was chosen above.
        final String uri = "//" + agent + "/" + serviceId;

        return raldanor.getService(sdf, uri);
    }

    /**
     * Gets the {@link ServiceDetails} known by the system.
     *
     * @param raldanor the interactive context
     * @param delegate any delegate (remote interactive environment system)
     * implementing the proper services
     * @param serviceId the service identifier
     * @return the service details if available
     */
    public static ServiceDetails getDelegateService(
            final ScriptletEnvironment raldanor,
            final String delegate, final String serviceId) {

        if (EfUtils.isVoid(delegate)) {
            throw new IllegalArgumentException("Null delegate");
        }
        if (EfUtils.isVoid(serviceId)) {
            throw new IllegalArgumentException("Null serviceId");
        }

        final String efRoot =
                raldanor.getEnvironment().getProperty("EF_ROOT");
        final String agent = "interactive." + delegate;

        // This uses the same layout as job manager services but has no OS variant. For delegate x
        // the SDF is EF_ROOT/plugins/x/interactive/services/interactive.x.xml.
        final String sdf = efRoot + "/plugins/" + delegate + "/"
                + "interactive/services/" + agent + ".xml";

        final String uri = "//" + agent + "/" + serviceId;

        return raldanor.getService(sdf, uri);
    }
    

    

    /**
     * Gets the {@link ServiceDetails} for
     * <tt>interactive.session.services</tt> known by the system.
     *
     * @param raldanor the interactive context
     * @param serviceId the service identifier
     * @return the service details if available
     */
    public static ServiceDetails getInteractiveSessionService(
        final ScriptletEnvironment raldanor, final String serviceId) {
        // This is a fixed SDF under plugins/interactive/lib/xml. Only serviceId varies the URI.
        final String sdf = raldanor.getEnvironment()
                .getProperty("EF_ROOT")
                + "/plugins/interactive/lib/xml/interactive.session.services"
                + ".xml";

        return raldanor.getService(sdf,
                "//interactive.session.services/"
                        + serviceId);
    }

    /**
     * Gets the {@link ServiceDetails} for
     * <tt>com.raldanor.interactive</tt> known by the system.
     *
     * @param raldanor the interactive context
     * @param serviceId the service identifier
     * @return the {@link ServiceDetails}
     */
    public static ServiceDetails getInteractiveService(
        final ScriptletEnvironment raldanor, final String serviceId) {
        // This is a fixed SDF under plugins/interactive/WEBAPP/lib/xml, which is a different
        // directory from getInteractiveSessionService.
        final String sdf = raldanor.getEnvironment()
                .getProperty("EF_ROOT")
                + "/plugins/interactive/WEBAPP/lib/xml/com.raldanor"
                + ".interactive.xml";

        return raldanor.getService(sdf,
                "//com.raldanor.interactive/"
                        + serviceId);
    }
}
