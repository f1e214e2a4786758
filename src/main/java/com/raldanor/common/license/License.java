/*
 * Validates a set of license properties when the license is built and then exposes them through
 * typed getters. The constructor walks LicenseConstants.LICENSE_ATTRIBUTES in order, turns each
 * name into a checkXxx method name, finds that method by reflection and calls it with the raw
 * value. The checks either reject the value or, for the optional numeric and boolean attributes,
 * store a parsed value in a field. Values that pass and are not null are copied into licenseProps,
 * which every string getter reads. Derived values such as the unit count, expiration date,
 * enabled-component set and id are computed on first request and cached in fields.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class License {

    //----- Static attributes -----

    public static final String DEFAULT_EF_LICENSE_ID = "EF Base@NI SP Software";

    protected static final String CHECK_METHOD_PREFIX = "check";
    
    //----- Instance attributes -----

    private Date expirationDate = null;

    /**
     * -1 means not yet computed; getUnitsInt fills it in on its first call.
     */
    private int unitsInt = (-1);

    /**
     * Starts at 1 and is replaced by checkUnits_per_user during construction when the attribute is
     * present.
     */
    private int unitsPerUser = Integer.parseInt(LicenseConstants.DEFAULT_UNITS_PER_USER);

    private boolean licenseHosts = Boolean.valueOf(LicenseConstants.DEFAULT_LICENSE_HOSTS);

    private boolean hostsPreemption = Boolean.valueOf(LicenseConstants.DEFAULT_HOSTS_PREEMPTION);

    /**
     * Stays null until getEnabledComponents builds it; after that, every call returns this same
     * set instance.
     */
    private Set<String> enabledComponents = null;

    private String id = null;

    private final Properties licenseProps = new Properties();

    private LicenseGroup licenseGroup;
    
    private LicenseFile licenseFile;

    /**
     * Free-form per-license data set by other code, kept apart from licenseProps and never
     * validated.
     */
    private final HashMap<String, Object> attributes = new HashMap<String, Object>(); 
    
    //----- Constructors -----

    public License(Properties properties) throws InvalidLicenseException, InvalidLicenseAttributeException {
        Method checkProperty;
        for (String key : LicenseConstants.LICENSE_ATTRIBUTES) {
            String property = properties.getProperty(key);
            try {
                // Every check method takes exactly one String, so the lookup uses that single
                // parameter type; a missing method becomes an unchecked error, not an invalid
                // license.
                checkProperty = getClass().getDeclaredMethod(getCheckMethod(key), new Class[] { String.class });
                // Static checks are invoked with this as the receiver, which reflection ignores;
                // any return value, such as checkVendor's, is discarded.
                checkProperty.invoke(this, new Object[] { property });
                // Absent attributes are left out, so the getters return null for them rather than
                // an empty string.
                if (property != null) {
                    licenseProps.setProperty(key, property);
                }
            } catch (NoSuchMethodException nsme) {
                throw new RuntimeException(nsme);
            } catch (InvocationTargetException ite) {
                // Reflection wraps whatever the check throws; unwrapping it lets a validation
                // failure reach the caller as the checked exception, while any other failure
                // becomes unchecked.
                if (ite.getTargetException() instanceof InvalidLicenseAttributeException) {
                    throw (InvalidLicenseAttributeException) ite.getTargetException();
                } else {
                    throw new RuntimeException(ite.getTargetException());
                }
            } catch (Exception exc) {
                throw new RuntimeException(exc);
            }
        }
    }

    protected License(Properties props, LicenseGroup licenseGroup, LicenseFile licenseFile) throws InvalidLicenseException, InvalidLicenseAttributeException {
        // Validation runs before the group and file are set, so a failed check throws before
        // either is assigned.
        this(props);
        this.licenseGroup = licenseGroup;
        this.licenseFile  = licenseFile;
    }

    /**
     * Hyphens are not legal in method names, so for example "units-per-user" becomes
     * "units_per_user", then "Units_per_user", giving checkUnits_per_user.
     */
    protected String getCheckMethod(String prop) {
        if (Utils.isVoid(prop)) {
            return "checkAttribute";
        }
        prop = prop.replace('-', '_');
        char[] propChar = prop.toCharArray();
        propChar[0] = Character.toUpperCase(propChar[0]);
        return (CHECK_METHOD_PREFIX + String.valueOf(propChar));
    }

    /* Internal validation methods */

    protected static void checkProperty(String attrName, String attrValue) throws InvalidLicenseAttributeException {
        // All the mandatory attributes (licensee, ip, component, type, units, expiration,
        // signature) go through this, so an absent or void value for any of them fails
        // construction.
        if (Utils.isVoid(attrValue)) {
            throw new InvalidLicenseAttributeException("Invalid License attribute (" + attrName + ") with value (" + attrValue + ")");
        }
    }

    protected static void checkProperty(String attrValue) throws InvalidLicenseAttributeException {
        checkProperty("unknown", attrValue);
    }

    protected static String checkVendor(String vendor) {
        if (Utils.isVoid(vendor)) {
            return "";
        } else {
            return vendor;
        }
    }

    protected static void checkLicensee(String licensee) throws InvalidLicenseAttributeException {
        checkProperty("licensee", licensee);
    }

    protected static void checkIp(String ip) throws InvalidLicenseAttributeException {
        checkProperty("ip", ip);
        if (!(LicenseUtil.isIpAny(ip)
                || LicenseUtil.isIpAddress(ip)
                || LicenseUtil.isIpRange(ip)
                || LicenseUtil.isIpList(ip))
        ) {
            throw new InvalidLicenseAttributeException("Invalid License attribute (ip) with value (" + ip + ")");
        }
    }

    protected static void checkComponent(String component) throws InvalidLicenseAttributeException {
        checkProperty("component", component);
    }

    protected static void checkType(String type) throws InvalidLicenseAttributeException {
        checkProperty("type", type);
        boolean verified = false;
        // The comparison ignores case, so "demo" is accepted; the stored value keeps the case it
        // was given.
        for (int i = 0; ((i < LicenseConstants.LICENSE_TYPES.length) && (!verified)); i++) {
            if (type.equalsIgnoreCase(LicenseConstants.LICENSE_TYPES[i])) {
                verified = true;
            }
        }
        if (!verified) {
            throw new InvalidLicenseAttributeException("Invalid License attribute (type) with value (" + type + ")");
        }
    }

    protected static void checkUnits(String units) throws InvalidLicenseAttributeException {
        checkProperty("units", units);
        try {
            // For example "5" passes while "0" and "-3" fail; "abc" makes parseInt throw, and the
            // catch below turns that into the same attribute error.
            if (!(units.equals("unlimited") ||
                units.equals("*") ||
                (Integer.parseInt(units) > 0)) ) {

                throw new InvalidLicenseAttributeException("Invalid License attribute (units) with value (" + units + ")");

            }
        } catch(Exception exc) {
            throw new InvalidLicenseAttributeException("Invalid License attribute (units) with value (" + units + ")");
        }
    }

    protected static void checkExpiration(String expiration) throws InvalidLicenseAttributeException {
        checkProperty("expiration", expiration);
        try {

            // An integer string passes here, but getExpirationDate later rejects it, so such a
            // license is built yet has no usable date.
            if (!(expiration.equalsIgnoreCase("never") ||
                LicenseUtil.isInt(expiration) ||
                (LicenseUtil.stringToDate(expiration) != null)) ) {

                throw new InvalidLicenseAttributeException("Invalid License attribute (expiration) with value (" + expiration + ")");

            }
        } catch(IllegalArgumentException iae) {
            throw new InvalidLicenseAttributeException("Invalid License attribute (expiration) with value (" + expiration + ")");
        }
    }

    protected static void checkSignature(String signature) throws InvalidLicenseAttributeException {
        checkProperty("signature", signature);
    }

    protected void checkUnits_per_user(String upu) throws InvalidLicenseAttributeException {

        if (!Utils.isVoid(upu)) {

            int upuInt = (-1);
            // A non-numeric value leaves upuInt at -1, so it fails the same test as zero or a
            // negative number.
            try { upuInt = Integer.parseInt(upu); } catch (NumberFormatException nfe) { }
            if (upuInt <= 0) {
                throw new InvalidLicenseAttributeException("Invalid License attribute (units-per-user) with value (" + upu + ")");
            }
            unitsPerUser = upuInt;

        }

    }

    protected void checkLicense_hosts(String lichosts) throws InvalidLicenseAttributeException {

        if (!Utils.isVoid(lichosts)) {

            if (!("TRUE".equalsIgnoreCase(lichosts) || "FALSE".equalsIgnoreCase(lichosts))) {

                throw new InvalidLicenseAttributeException("Invalid License attribute (license-hosts) with value (" + lichosts + ")");

            }

            // Boolean.valueOf ignores case, so "TRUE" and "true" both give true.
            licenseHosts = Boolean.valueOf(lichosts);

        }

    }

    protected void checkHosts_preemption(String hp) throws InvalidLicenseAttributeException {

        if (!Utils.isVoid(hp)) {

            if (!("TRUE".equalsIgnoreCase(hp) || "FALSE".equalsIgnoreCase(hp))) {

                throw new InvalidLicenseAttributeException("Invalid License attribute (hosts-preemption) with value (" + hp + ")");

            }

            hostsPreemption = Boolean.valueOf(hp);

        }

    }

    protected static String checkEnabled_components(String enabledComponents) {
        return enabledComponents;
    }

    /**
     * Only names in LICENSE_ATTRIBUTES are allowed; a known but absent attribute returns null,
     * while an unknown name throws with the name as its message.
     */
    protected String get(String attributeName) throws InvalidLicenseAttributeException {

        boolean valid = false;
        for (int i = 0; ((i < LicenseConstants.LICENSE_ATTRIBUTES.length) && (!valid)); i++) {
            if (LicenseConstants.LICENSE_ATTRIBUTES[i].equals(attributeName)) {
                valid = true;
            }
        }
        if (valid) {
            return (licenseProps.getProperty(attributeName));
        } else {
            throw new InvalidLicenseAttributeException(attributeName);
        }

    }

    protected String getComponent() {
        return licenseProps.getProperty(LicenseConstants.ATTR_COMPONENT);
    }

    protected String getVendor() {
        return licenseProps.getProperty(LicenseConstants.ATTR_VENDOR);
    }

    protected String getUnits() {
        return licenseProps.getProperty(LicenseConstants.ATTR_UNITS);
    }

    protected int getUnitsInt() {

        // Reads the units string only on the first call; the check in the constructor has already
        // guaranteed that it is "unlimited", "*" or a positive integer.
        if (unitsInt < 0) {
            String units = getUnits();
            if (units.equals("unlimited") ||
                units.equals("*")) {

                // Unlimited units are represented as Integer.MAX_VALUE, so callers can compare
                // counts without a special case.
                unitsInt = Integer.MAX_VALUE;

            } else {

                unitsInt = Integer.parseInt(units);

            }
        }
        return unitsInt;

    }

    protected String getUnitsPerUser() {
        return licenseProps.getProperty(LicenseConstants.ATTR_UNITS_PER_USER);
    }

    protected int getUnitsPerUserInt() {
        return unitsPerUser;
    }

    protected String getLicenseHosts() {
        return licenseProps.getProperty(LicenseConstants.ATTR_LICENSE_HOSTS);
    }

    protected boolean licenseHosts() {
        return licenseHosts;
    }

    protected int getUnitsPerHostInt() {
        // Gives 1 when license-hosts is true and 0 otherwise, so each host uses up one unit only
        // when hosts are licensed.
        return licenseHosts ? 1 : 0;
    }
    
    protected String getHostsPreemption() {
        return licenseProps.getProperty(LicenseConstants.ATTR_HOSTS_PREEMPTION);
    }

    protected boolean hostsPreemption() {
        return hostsPreemption;
    }

    protected String getExpiration() {
        return licenseProps.getProperty(LicenseConstants.ATTR_EXPIRY);
    }

    protected Date getExpirationDate() throws InvalidLicenseException, SystemValidationException {

        if (expirationDate == null) {

            String expiration = getExpiration();
            // "never" is mapped to a far-future date (December 31 of year 10000, 12:59, because
            // months are zero-based) so that callers can compare dates without a special case.
            if (expiration.equalsIgnoreCase("never")) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(10000, 11, 31, 12, 59);
                expirationDate = calendar.getTime();
            } else {

                // An integer expiration passes construction but has no date form here; the error
                // message includes the license type.
                if (LicenseUtil.isInt(getExpiration())) {
                    throw new InvalidLicenseException(String.format("Invalid expiration date (%s) for (%s) license type", getExpiration(), getType()));
                }

                try {
                    expirationDate = LicenseUtil.stringToDate(expiration);
                } catch(IllegalArgumentException iae) {
                    // This should never occur, an exception will be already
                    // thrown on construction.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(1, 1, 1, 1, 1);
                    expirationDate = calendar.getTime();
                }

            }

        }
        return expirationDate;

    }

    protected String getIp() {
        return licenseProps.getProperty(LicenseConstants.ATTR_IP);
    }

    protected String[] getIpArray() {
        // The ip value is split on commas into separate entries, as allowed by the list form that
        // checkIp accepts.
        List<String> ipList = LicenseUtil.split(",", getIp());
        return ((String[])ipList.toArray(new String[ipList.size()]));
    }

    protected String getLicensee() {
        return licenseProps.getProperty(LicenseConstants.ATTR_LICENSEE);
    }

    protected String getType() {
        return licenseProps.getProperty(LicenseConstants.ATTR_TYPE);
    }

    protected synchronized Set<String> getEnabledComponents() {

        if (enabledComponents == null) {

            enabledComponents = new HashSet<String>();
            String idString = licenseProps.getProperty(LicenseConstants.ATTR_ENABLED_COMPONENTS);
            if (!Utils.isVoid(idString)) {
                // For example "A, B" gives {"A", "B"}; "A,,B" also adds an empty-string entry,
                // because split keeps empty pieces between commas.
                String[] idArray = idString.split(",");
                for (String id : idArray) {
                    enabledComponents.add(id.trim());
                }
            }

        }
        return enabledComponents;

    }

    protected Properties getProperties() {
        // Returns a clone, so changes made by a caller to the returned Properties do not reach
        // this license.
        return ((Properties)licenseProps.clone());
    }

    protected String id() {

        // For component "X" and vendor "Y" the id is "X@Y"; when the vendor is void the component
        // is ignored and the default id is used.
        if (Utils.isVoid(id)) {
            if (!Utils.isVoid(getVendor())) {
                id = getComponent() + '@' + getVendor();
            } else {
                id = DEFAULT_EF_LICENSE_ID;
            }
        }

        return id;
    }

    protected LicenseGroup getLicenseGroup() {
        return licenseGroup;
    }

    protected LicenseFile getLicenseFile() {
        return licenseFile;
    }

    //----- Static helpers -----

    protected static String oemSignature2id(final OEMSignature signature) {

        if (signature == null) {
            throw new IllegalArgumentException("Invalid NULL OEMSignature object");
        }

        // Uses the same component@vendor form as id(), so the result can be compared directly with
        // license ids.
        return (signature.component() + '@' + signature.vendor());

    }

    @Override
    public String toString() {
        StringBuilder licString = new StringBuilder("License id (" + id() + ")");
        // Every attribute is listed, and one that is absent is printed as "null".
        for (String attr : LicenseConstants.LICENSE_ATTRIBUTES) {
            licString.append(" - ").append(attr).append("(").append(licenseProps.getProperty(attr)).append(")");
        }
        return licString.toString();
    }

    //----- Other methods -----

    protected void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }
    
    protected Object getAttribute(String key) {
        return attributes.get(key);
    }
    
    protected Object removeAttribute(String key) {
        return attributes.remove(key);
    }
    
}
