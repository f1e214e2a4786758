package com.raldanor.acl;

/**
 * The user is not authorized to do the operation.
 */
public class UnauthorizedOperationException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnauthorizedOperationException(String message) {
        super(message);
    }
}
