package com.raldanor.common.strategy;

import java.util.Comparator;

/**
 * Orders the names of a service's environment: by their characters, case included.
 */
public class EfEnvComparator implements Comparator<String> {

    @Override
    public int compare(final String name, final String other) {
        return name.compareTo(other);
    }
}
