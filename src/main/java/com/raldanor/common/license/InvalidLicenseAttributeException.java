package com.raldanor.common.license;

/**
 * A license attribute that is missing or has a value out of its range.
 */
public class InvalidLicenseAttributeException extends StandardLicenseException {

    public InvalidLicenseAttributeException(String message) {
        super(message);
    }
}
