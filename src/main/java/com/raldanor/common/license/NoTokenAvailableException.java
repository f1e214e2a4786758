package com.raldanor.common.license;

/**
 * All the units of a license are in use.
 */
public class NoTokenAvailableException extends StandardLicenseException {

    public NoTokenAvailableException(String message, License license) {
        super(message, license);
    }
}
