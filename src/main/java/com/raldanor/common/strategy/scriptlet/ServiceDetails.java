package com.raldanor.common.strategy.scriptlet;

import java.util.Collections;
import java.util.Map;

/**
 * A service of a service definition as scriptlets see it: its URI and its metadata.
 */
public class ServiceDetails {

    private final String uri;
    private final Map<String, String> metadata;

    public ServiceDetails(final String uri, final Map<String, String> metadata) {
        this.uri = uri;
        this.metadata = Collections.unmodifiableMap(metadata);
    }

    public String getUri() {
        return uri;
    }

    /**
     * @return the metadata value, or null when the service has none of that name
     */
    public String getMetadata(final String name) {
        return metadata.get(name);
    }

    @Override
    public String toString() {
        return uri;
    }
}
