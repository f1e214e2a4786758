package com.raldanor.common.license;

/**
 * A license past its expiration date.
 */
public class ExpiredLicenseException extends StandardLicenseException {

    public ExpiredLicenseException(String message, License license) {
        super(message, license);
    }
}
