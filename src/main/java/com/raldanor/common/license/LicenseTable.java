package com.raldanor.common.license;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The licenses loaded from the license files, by license id.
 */
public class LicenseTable {

    private final Map<String, License> licenses = new LinkedHashMap<>();

    public synchronized License[] toArray() {
        return licenses.values().toArray(new License[0]);
    }

    public synchronized License get(String id) {
        return licenses.get(id);
    }

    /**
     * @throws LicenseConflictException if a license with the same id is already in the table
     */
    public synchronized void put(License license) throws LicenseConflictException {
        final License existing = licenses.get(license.id());
        if (existing != null) {
            if (existing.getLicenseFile().getPath().equals(license.getLicenseFile().getPath())) {
                throw new LicenseConflictException(license);
            }
            throw new LicenseConflictException(existing, license);
        }
        licenses.put(license.id(), license);
    }

    public synchronized License remove(String id) {
        return licenses.remove(id);
    }
}
