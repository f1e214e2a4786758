package com.raldanor.common.license;

import com.raldanor.common.utils.Version;

import java.io.File;

public abstract class LicenseConstants {

    /*
     * Falls back to "RaldaNor PRO" unless the @PRODUCT@ token was replaced by a shorter name.
     */
    public static final String PRODUCT = (("RaldaNor @PRODUCT@".length() < 18) ? "RaldaNor @PRODUCT@" : "RaldaNor PRO");
    /*
     * Version.VERSION without its last component, if it has more than one dot
     */
    public static final String MAJ_MIN_RELEASE =
        (((Version.VERSION.indexOf(".") != Version.VERSION.lastIndexOf(".")) ? Version.VERSION.substring(0, Version.VERSION.lastIndexOf(".")) : Version.VERSION));
    public static final String USED_LICENSE_ID = "USED_LICENSE_ID";
    public static final String XML_ATTR_LICENSED = "licensed";
    /*
     * License file name
     */
    public static final String LICENSE_FILENAME = "license.ef";
    /*
     * Filename extension
     */
    public static final String LICENSE_FILE_EXT = ".ef";
    /*
     * License Path
     */
    public static final String LICENSE_DIRECTORY = "license";
    public static final String LICENSE_PUBKEY_FILENAME = "license.epk";
    /*
     * License and License Directory file name related Property
     */
    public static final String LICENSE_FILENAME_PROP = "EF_LICENSE";
    public static final String EF_LICENSE_PATH = "EF_LICENSE_PATH";
    public static final String DEFAULT_LICENSE_PATH = "${EF_ROOT}" + File.separator + LICENSE_DIRECTORY;
    public static final String DEFAULT_LICENSE_FILE = DEFAULT_LICENSE_PATH + File.separator + LICENSE_FILENAME;
    /*
     * HostList file main name
     */
    public static final String LICENSE_HOSTLIST_FILENAME = "license.hostlist";
    /* 
     * Top Tag
     */
    public static final String TAG_TOP = "ef-licenses";
    /*
     * License Scheme tags
     */
    public static final String TAG_LICENSES = "ef-licenses";
    public static final String TAG_LICENSE_GROUP = "ef-license-group";
    /*
     * TAG_LICENSE_GROUP attributes
     */
    public static final String ATTR_PRODUCT = "product";
    public static final String ATTR_RELEASE = "release";
    public static final String ATTR_FORMAT = "format";
    public static final String TAG_LICENSE = "ef-license";
    public static final String ATTR_TYPE = "type";
    public static final String ATTR_COMPONENT = "component";
    public static final String ATTR_VENDOR = "vendor";
    public static final String ATTR_EXPIRY = "expiration";
    public static final String ATTR_IP = "ip";
    public static final String ATTR_LICENSEE = "licensee";
    public static final String ATTR_UNITS = "units";
    public static final String ATTR_ENABLED_COMPONENTS = "enabled-components";
    public static final String ATTR_SIGNATURE = "signature";
    public static final String ATTR_UNITS_PER_USER = "units-per-user";
    public static final String ATTR_LICENSE_HOSTS = "license-hosts";
    public static final String ATTR_HOSTS_PREEMPTION = "hosts-preemption";
    /*
     * Some defaults
     */
    public static final String DEFAULT_EF_COMPONENT = "EF Base";
    public static final String DEFAULT_NICE_VENDOR = "NI SP Software";
    public static final String DEFAULT_FORMAT = "1.0"; // N.n format
    public static final String FORMAT_EF32 = "1.0"; // N.n format
    public static final String FORMAT_EF414 = "1.1"; // N.n format
    public static final String FORMAT_LICENSE_HOSTS = "2.0"; // N.n format
    public static final String FORMAT_EF50x = "2.0";
    public static final String CURRENT_LICENSE_FORMAT = FORMAT_EF50x;
    public static final String DEFAULT_UNITS_PER_USER = "1";
    // the default value to be forced in, if the 'license-hosts' attribute is not defined
    public static final String DEFAULT_LICENSE_HOSTS = "false";
    // the default value to be forced in, if the 'hosts-preemption' attribute is not defined. True means enabled
    public static final String DEFAULT_HOSTS_PREEMPTION = "true";
    /*
     * Available attributes for a License
     * Each ATTR_XXXX makes use of a checkXxxx method.
     */
    static final String[] LICENSE_ATTRIBUTES = {
        ATTR_COMPONENT,
        ATTR_VENDOR,
        ATTR_TYPE,
        ATTR_IP,
        ATTR_UNITS,
        ATTR_UNITS_PER_USER,
        ATTR_LICENSE_HOSTS,
        ATTR_HOSTS_PREEMPTION,
        ATTR_EXPIRY,
        ATTR_LICENSEE,
        ATTR_SIGNATURE,
        ATTR_ENABLED_COMPONENTS
    };
    /* Attribute ATTR_TYPE VALUES (enumeration) */
    public static final String LICENSE_TYPE_DEMO = "DEMO";
    public static final String LICENSE_TYPE_FULL = "FULL";
    public static final String LICENSE_TYPE_YEAR = "YEAR";
    public static final String LICENSE_TYPE_OEM = "OEM";
    static final String[] LICENSE_TYPES = {LICENSE_TYPE_DEMO, LICENSE_TYPE_FULL, LICENSE_TYPE_YEAR, LICENSE_TYPE_OEM};
    public static final int EF_SERVER_TOKENS = 10;
    /*
     * Random generator algorithm
     */
    public static final String RANDOM_ALG_SHA = "SHA1PRNG";
    public static final String RANDOM_ALG__DFL = RANDOM_ALG_SHA;
    /*
     * Message Digest Algorithms
     */
    public static final String DIG_ALG_SHA = "SHA";
    public static final String DIG_ALG_MD2 = "MD2";
    public static final String DIG_ALG_MD5 = "MD5";
    public static final String DIG_ALG__DFL = DIG_ALG_SHA;
    /*
     * KeyPair generator Algorithms
     */
    public static final String KP_ALG_DSA = "DSA";
    public static final String KP_ALG_RSA = "RSA";
    public static final String KP_ALG__DFL = KP_ALG_DSA;
    /*
     * digitalSignature Algorithms
     */
    public static final String SIGN_ALG_SHA_DSA = "SHA1withDSA";
    public static final String SIGN_ALG_MD2_RSA = "MD2withRSA";
    public static final String SIGN_ALG_MD5_RSA = "MD5withRSA";
    public static final String SIGN_ALG_SHA_RSA = "SHA1withRSA";
    public static final String SIGN_ALG__DFL = SIGN_ALG_SHA_DSA;
    public static final String SIGN_TYPE__DFL = "A";
    /*
     * Algorithms configuration
     */
    public static final int ALG_NAME = 0;
    public static final int ALG_DIGEST = 1;
    public static final int ALG_KEYPAIR = 2;
    public static final int ALG_SIGNING = 3;
    static final String[][] ALGORITHMS = {
        {SIGN_TYPE__DFL, DIG_ALG_SHA, KP_ALG_DSA, SIGN_ALG_SHA_DSA},
        {"B", DIG_ALG_MD2, KP_ALG_RSA, SIGN_ALG_MD2_RSA},
        {"C", DIG_ALG_MD5, KP_ALG_RSA, SIGN_ALG_MD5_RSA},
        {"D", DIG_ALG_SHA, KP_ALG_RSA, SIGN_ALG_SHA_RSA},};
}
