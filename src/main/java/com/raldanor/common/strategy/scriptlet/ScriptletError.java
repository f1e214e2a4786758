package com.raldanor.common.strategy.scriptlet;

/**
 * A scriptlet run failed; the cause is what the script threw.
 */
class ScriptletError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    ScriptletError(final String message, final Throwable cause) {
        super(message, cause);
    }
}
