package com.raldanor.common.license;

/**
 * A license or license file that cannot be used.
 */
public class InvalidLicenseException extends StandardLicenseException {

    public InvalidLicenseException(String message) {
        super(message);
    }

    public InvalidLicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
