package com.raldanor.common.license;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The components registered with the license manager.
 */
public class LicensedComponentTable {

    private final Set<LicensedComponent> components = new CopyOnWriteArraySet<>();

    public void register(LicensedComponent component) {
        components.add(component);
    }
}
