package com.raldanor.server;

import org.w3c.dom.Element;

/**
 * Expands the embeds of the services that an SDF's agent declares, for web-service callers.
 */
public final class EmbedExpander {

    private EmbedExpander() {
    }

    /**
     * @param agent the ef:agent of the SDF document
     * @param serviceID the service whose embeds are expanded
     */
    public static void expandServiceEmbeds(final Element agent, final String serviceID) {
        throw new UnsupportedOperationException("Expanding the embeds of (" + serviceID + ") is not offered yet");
    }
}
