package com.raldanor.common.license;

/**
 * The system the license is checked on cannot be validated.
 */
public class SystemValidationException extends StandardLicenseException {

    public SystemValidationException(String message) {
        super(message);
    }
}
