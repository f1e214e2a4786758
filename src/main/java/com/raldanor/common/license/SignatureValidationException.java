package com.raldanor.common.license;

/**
 * A signature that does not verify, or that cannot be verified.
 */
public class SignatureValidationException extends StandardLicenseException {

    public SignatureValidationException(String message) {
        super(message);
    }

    public SignatureValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
