package com.raldanor.server.pico;

import com.raldanor.common.utils.ServiceLocator;

import org.picocontainer.PicoContainer;

/**
 * Finds the kernel's components in the web application's container.
 */
public class PicoLocator implements ServiceLocator {

    private final PicoContainer container;

    public PicoLocator(final PicoContainer container) {
        this.container = container;
    }

    /**
     * The component registered under the type, else the one component of that type.
     */
    public <T> T locate(final Class<T> type) {
        final Object component = container.getComponentInstance(type);
        return type.cast(component != null ? component : container.getComponentInstanceOfType(type));
    }
}
