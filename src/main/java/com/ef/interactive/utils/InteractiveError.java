/*
 * Defines an EFError subtype whose constructors always pass "Interactive Plugin Error" as the
 * first argument to EFError.
 */
package com.ef.interactive.utils;

import com.ef.EFError;

public class InteractiveError extends EFError {

    public InteractiveError(String message) {
        super("Interactive Plugin Error", message);
    }

    public InteractiveError(String message, String from) {
        super("Interactive Plugin Error", message, from);
    }

}
