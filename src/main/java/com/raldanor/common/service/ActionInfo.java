package com.raldanor.common.service;

/**
 * The action of a service, as its SDF declares it: what runs, in which context (the strategy) and
 * language, and what kind of output it gives.
 */
public interface ActionInfo {

    /**
     * @return the action's text
     */
    String command();

    /**
     * @return the language of the text, for example "java"
     */
    String commandType();

    /**
     * @return the file whose contents come before the text
     */
    String src();

    /**
     * @return the action's id
     */
    String name();

    /**
     * @return the context, which names the strategy that runs the action, for example "scriptlet"
     */
    String context();

    /**
     * @return the MIME type of the output, for example "text/xml" or "text/plain"
     */
    String outputType();

    /**
     * @return the charset of the output, or null for the platform's
     */
    String encoding();
}
