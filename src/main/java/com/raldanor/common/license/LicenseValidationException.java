package com.raldanor.common.license;

/**
 * A license whose signature does not verify.
 */
public class LicenseValidationException extends StandardLicenseException {

    public LicenseValidationException(String message, License license) {
        super(message, license);
    }
}
