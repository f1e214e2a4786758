package com.raldanor.common.license;

/**
 * A license problem that stops the loading of the license table, such as two definitions of one
 * license.
 */
public class SevereLicenseException extends Exception {

    private final License license;

    public SevereLicenseException(String message) {
        this(message, null);
    }

    public SevereLicenseException(String message, License license) {
        super(message);
        this.license = license;
    }

    public License getLicense() {
        return license;
    }
}
