package com.raldanor.common.license;

/**
 * A license problem that concerns one license or file: it is logged and the other licenses are
 * still loaded and checked.
 */
public class StandardLicenseException extends Exception {

    private final License license;

    public StandardLicenseException(String message) {
        this(message, (License) null);
    }

    public StandardLicenseException(String message, License license) {
        super(message);
        this.license = license;
    }

    public StandardLicenseException(String message, Throwable cause) {
        super(message, cause);
        this.license = null;
    }

    /**
     * @return the license concerned, or null when none is known
     */
    public License getLicense() {
        return license;
    }
}
