/*
 * Builds the conflict messages: a general one, one for a license id that appears twice in one
 * file, and one for an id found in two files. The messages need getLicenseFile() to be set.
 */
package com.raldanor.common.license;

public class LicenseConflictException extends SevereLicenseException {

    public LicenseConflictException() {
        super("Conflicts in licenses have been found");
    }

    public LicenseConflictException(final License license) {
        // Only this form passes the license on to the superclass, with the message.
        super("License with id (" + license.id() + ") from file (" + license.getLicenseFile().getPath() + ") has multiple entries", license);
    }

    public LicenseConflictException(final License license1, final License license2) {
        super("License with id (" + license1.id() + ") has been defined in file (" + license1.getLicenseFile().getPath() +
            ") and also in file (" + license2.getLicenseFile().getPath() + ")");
    }

}
