package com.raldanor.common.license;

/**
 * No license with the requested id or component.
 */
public class NoSuchLicenseException extends StandardLicenseException {

    public NoSuchLicenseException(String message) {
        super(message);
    }
}
