package com.raldanor.common.strategy.scriptlet;

import java.security.Permission;

/**
 * Keeps a running scriptlet from ending the JVM; every other check is left to the security
 * manager it wraps, and passes when there is none.
 */
class ScriptletSecurityManager extends SecurityManager {

    private final SecurityManager wrapped;

    ScriptletSecurityManager(final SecurityManager wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public void checkExit(final int status) {
        if (System.out instanceof ThreadLocalPrintStream
            && ((ThreadLocalPrintStream) System.out).isActive()) {
            throw new SecurityException("A scriptlet may not end the JVM");
        }
        super.checkExit(status);
    }

    @Override
    public void checkPermission(final Permission permission) {
        if (wrapped != null) {
            wrapped.checkPermission(permission);
        }
    }

    @Override
    public void checkPermission(final Permission permission, final Object context) {
        if (wrapped != null) {
            wrapped.checkPermission(permission, context);
        }
    }
}
