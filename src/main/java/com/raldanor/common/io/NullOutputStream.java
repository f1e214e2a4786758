package com.raldanor.common.io;

import java.io.OutputStream;

/**
 * An output stream that drops what is written to it.
 */
public final class NullOutputStream {

    private static final OutputStream INSTANCE = OutputStream.nullOutputStream();

    private NullOutputStream() {
    }

    public static OutputStream sharedInstance() {
        return INSTANCE;
    }
}
