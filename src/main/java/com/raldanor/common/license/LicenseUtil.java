package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Helpers for license attributes, license files and signatures.
 */
public final class LicenseUtil {

    private static final String IP_ADDRESS =
        "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
    private static final Pattern IP_ADDRESS_PATTERN = Pattern.compile(IP_ADDRESS);
    private static final Pattern IP_RANGE_PATTERN = Pattern.compile(IP_ADDRESS + "\\s*-\\s*" + IP_ADDRESS);

    private LicenseUtil() {
    }

    /**
     * @return the license directory: EF_LICENSE_PATH, else ${EF_ROOT}/license
     */
    public static String getLicensePath() {
        return Utils.expand(Utils.getProperty(LicenseConstants.EF_LICENSE_PATH, LicenseConstants.DEFAULT_LICENSE_PATH));
    }

    public static boolean isEnterprise() {
        return "RaldaNor ENT".equalsIgnoreCase(LicenseConstants.PRODUCT);
    }

    public static boolean isElements() {
        return "RaldaNor ELEMENTS".equalsIgnoreCase(LicenseConstants.PRODUCT);
    }

    /**
     * @return the type of the owner of the session; every session of the portal is opened by a
     *         user
     */
    public static String getOwnerType(HttpSession session) {
        return "user";
    }

    public static boolean isIpAny(String ip) {
        return "any".equalsIgnoreCase(ip.trim());
    }

    public static boolean isIpAddress(String ip) {
        return IP_ADDRESS_PATTERN.matcher(ip.trim()).matches();
    }

    /**
     * @return true for two addresses joined by '-', e.g. "10.0.0.1-10.0.0.20"
     */
    public static boolean isIpRange(String ip) {
        return IP_RANGE_PATTERN.matcher(ip.trim()).matches();
    }

    /**
     * @return true for a comma separated list of addresses and ranges
     */
    public static boolean isIpList(String ip) {
        final List<String> items = split(",", ip);
        for (String item : items) {
            if (!isIpAddress(item) && !isIpRange(item)) {
                return false;
            }
        }
        return !items.isEmpty();
    }

    /**
     * @return the address as a number, so that ranges can be compared
     */
    static long ipToLong(String ip) {
        long value = 0;
        for (String part : ip.trim().split("\\.")) {
            value = (value << 8) + Integer.parseInt(part);
        }
        return value;
    }

    public static boolean isInt(String value) {
        try {
            Integer.parseInt(value.trim());
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * @param date a date as yyyy-MM-dd
     * @throws IllegalArgumentException if the date is not in that form
     */
    public static Date stringToDate(String date) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        try {
            return format.parse(date.trim());
        } catch (ParseException pe) {
            throw new IllegalArgumentException("Invalid date (" + date + ")", pe);
        }
    }

    /**
     * @return the trimmed, non-empty items of the string
     */
    public static List<String> split(String separator, String value) {
        final List<String> items = new ArrayList<>();
        for (String item : value.split(Pattern.quote(separator))) {
            if (!Utils.isVoid(item)) {
                items.add(item.trim());
            }
        }
        return items;
    }

    /**
     * @return the signed form of the properties: "name=value" lines sorted by name, UTF-8
     */
    public static byte[] pack(Properties properties) {
        final StringBuilder packed = new StringBuilder();
        for (String name : new TreeSet<>(properties.stringPropertyNames())) {
            packed.append(name).append('=').append(properties.getProperty(name)).append('\n');
        }
        return packed.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * @return true when the root element of the document carries a signature attribute
     */
    public static boolean isSigned(Document document) {
        return document.getDocumentElement() != null
            && document.getDocumentElement().hasAttribute(LicenseConstants.ATTR_SIGNATURE);
    }

    public static OEMSignature getOEMSignature(Document document) {
        final Element root = document.getDocumentElement();
        return new OEMSignature(root.getAttribute(LicenseConstants.ATTR_COMPONENT),
                root.getAttribute(LicenseConstants.ATTR_VENDOR), root.getAttribute(LicenseConstants.ATTR_SIGNATURE));
    }

    public static byte[] base64ToBytes(String base64) {
        return Base64.getMimeDecoder().decode(base64);
    }

    /**
     * @param type a row name of LicenseConstants.ALGORITHMS, e.g. "A"
     * @return the signature algorithm of that row
     */
    public static String getSigningAlgorithm(String type) {
        for (String[] algorithm : LicenseConstants.ALGORITHMS) {
            if (algorithm[LicenseConstants.ALG_NAME].equals(type)) {
                return algorithm[LicenseConstants.ALG_SIGNING];
            }
        }
        throw new IllegalArgumentException("Unknown signing algorithm (" + type + ")");
    }
}
