package com.ef.statistics;

import com.ef.EFError;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class includes utility methods for accessing license elements.
 *
 */
public final class LicenseUtils {

    private static final String LICENSE_DB_PREFIX = "license";
    private static final String USERS_DB_PREFIX = "users";
    private static final String DB_NAME_SEPARATOR = "_";
    private static final String EFBASE_COMPONENT = "EF Base";
    private static final String WS_COMPONENT = "webservices";
    private static final String ATTR_COMPONENT = "component";

    /**
     * Returns the list of "license" elements.
     * @param raldanor the ScriptletEnvironment instance.
     * @return "license" elements.
     */
    public static NodeList getLicensesListElem(ScriptletEnvironment raldanor) {
        // Stays null when the status reports an ef:error or any exception occurs, so every caller
        // must null-check the result.
        NodeList licenses = null;
        try {
			// A failed cast, or a null status, lands in the catch below and is logged rather than
			// thrown.
			Element licenseXml = (Element) raldanor.getLicenseStatus();
			NodeList errors = licenseXml.getElementsByTagName("ef:error");
			// Only the first ef:error is logged. Any further errors are ignored.
			if (errors != null && errors.item(0) != null) {
				Element error = (Element) errors.item(0);
				EFError efError = new EFError(error);
				raldanor.getLog(Utils.getPluginName())
						.error("getLicenseStatus() fails, with errors (" + efError.toString() + ").");
			} else
				licenses = licenseXml.getElementsByTagName("ef:license");
        } catch (Exception e) {
            raldanor.getLog(Utils.getPluginName()).error("getLicenseStatus() fails.", e);
        }
        return licenses;
    }

    /**
     * Gets the EF Base "license" element in input. If no EF Base license found, return null.
     * @param raldanor the ScriptletEnvironment instance.
     * @return EF Base "license" element.
     */
    public static Element getEfBaseLicenseElem(ScriptletEnvironment raldanor) {
        Element efBaseLicenseElem = null;

        NodeList licenses = getLicensesListElem(raldanor);

        if (licenses != null) {
            for (int i = 0; i < licenses.getLength(); i++) {
                Element licenseElem = (Element) licenses.item(i);
                String component = licenseElem.getAttribute(ATTR_COMPONENT);
                // The comparison is exact and case-sensitive, and the first matching element wins.
                // Duplicate components after the first are never returned.
                if (component != null && component.equals(EFBASE_COMPONENT)) {
                    efBaseLicenseElem = licenseElem;
                    break;
                }
            }
        }
        return efBaseLicenseElem;
    }

    /**
     * Gets the web services "license" element in input. If no webservices license found, return null.
     * @param raldanor the ScriptletEnvironment instance.
     * @return web services "license" element.
     */
    public static Element getWebServicesLicenseElem(ScriptletEnvironment raldanor) {
        Element wsLicenseElem = null;

        // Queries the license status again instead of reusing a previous result, so each getter
        // call pays for a fresh lookup.
        NodeList licenses = getLicensesListElem(raldanor);

        if (licenses != null) {
            for (int i = 0; i < licenses.getLength(); i++) {
                Element licenseElem = (Element) licenses.item(i);
                String component = licenseElem.getAttribute(ATTR_COMPONENT);
                if (component != null && component.equals(WS_COMPONENT)) {
                    wsLicenseElem = licenseElem;
                    break;
                }
            }
        }
        return wsLicenseElem;
    }

    /**
     * Checks if the license is expiring, based on the scheduled threshold.
     * @param expiration the expiration date, as string.
     * @param raldanor the ScriptletEnvironment instance.
     * @return true if license is expiring within the warning threshold, false otherwise.
     * @throws ParseException wrong data format.
     */
    public static boolean isLicenseExpiring(final String expiration, final ScriptletEnvironment raldanor) throws ParseException {
        boolean isExpiring = false;
        // Only the exact string "never" skips parsing. Any other value must be a yyyy-MM-dd date,
        // or ParseException propagates.
        if (!"never".equals(expiration)) {
            int warningDays = Configuration.getLicenseExpirationEarlyWarning(raldanor);
            long remainingDays = getRemainingDays(expiration);
            // The comparison is inclusive, and an already expired license has a negative
            // remainder, so it is reported as expiring too.
            isExpiring = ((remainingDays <= warningDays) ? true : false);
        }
        return isExpiring;
    }

    /**
     * Gets remaining days, with respect to license expiration.
     * @param expiration the expiration date, as string.
     * @return remaining days.
     * @throws ParseException wrong data format.
     */
    public static Long getRemainingDays(final String expiration) throws ParseException {
        // The parsed date is midnight at the start of that day in the default time zone.
        // SimpleDateFormat is lenient here and ignores trailing text.
        final Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(expiration);
        long diffMillis = date.getTime() - Calendar.getInstance().getTimeInMillis();
        // toDays truncates toward zero. 54 hours ahead gives 2, and 10 hours past midnight of the
        // expiration day gives 0, not -1.
        return TimeUnit.MILLISECONDS.toDays(diffMillis);
    }

    /**
     * Gets the name of license rrd file.
     * @param licenseElem the "license" element in input.
     * @return the name of the license rrd file.
     */
    public static String getLicenseRrdFileName(final Element licenseElem) {
        // Spaces become underscores so the component fits in a file name, e.g. "EF Base" becomes
        // "EF_Base".
        String component = licenseElem.getAttribute(ATTR_COMPONENT).replace(" ", DB_NAME_SEPARATOR);
        String expiration = licenseElem.getAttribute("expiration");
        // The first child must be the units element. Any other node type here, such as whitespace
        // text, makes the cast throw ClassCastException.
        Element units = (Element)licenseElem.getFirstChild();
        String max = units.getAttribute("max");

        // For example, component "EF Base", expiration "never" and max "10" give
        // "license_EF_Base_never_10".
        return getLicenseFilePrefix() + DB_NAME_SEPARATOR + component + DB_NAME_SEPARATOR + expiration + DB_NAME_SEPARATOR + max;
    }

    /**
     * Gets the name of active users' rrd file.
     * @param licenseElem the "license" element in input.
     * @return the name of active users' rrd file.
     */
    public static String getUsersRrdFileName(final Element licenseElem) {
        String component = licenseElem.getAttribute(ATTR_COMPONENT).replace(" ", DB_NAME_SEPARATOR);
        // For example, "EF Base" gives "users_EF_Base".
        return USERS_DB_PREFIX + DB_NAME_SEPARATOR + component;
    }

    /**
     * Gets name of "license" file prefix.
     * @return "license" file prefix.
     */
    public static String getLicenseFilePrefix() {
        return LICENSE_DB_PREFIX;
    }

    /**
     * Constructor to prevent instantiation.
     */
    private LicenseUtils() {
    }

    /**
     * Create the component string.
     * @param licenseElem the license element for which it's required to
     * create the component string.
     * @return the component string.
     */
    public static String createComponentStr(final Element licenseElem) {
        // This uses the same transformation as the rrd file names, so the result matches their
        // component segment.
        return licenseElem.getAttribute(ATTR_COMPONENT).replace(" ", DB_NAME_SEPARATOR);
    }
}
