package com.raldanor.common.strategy.scriptlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * A standard stream that keeps, per thread, what a scriptlet running on that thread writes; other
 * threads write through to the stream it wraps.
 */
class ThreadLocalPrintStream extends PrintStream {

    private final ThreadLocal<Boolean> running = new ThreadLocal<Boolean>();
    private final ThreadLocal<ByteArrayOutputStream> buffer =
        new ThreadLocal<ByteArrayOutputStream>();

    ThreadLocalPrintStream(final PrintStream out) {
        super(out, true);
    }

    /**
     * From now on, what this thread writes is kept, in a new buffer.
     */
    void setRunningScriptlet() {
        running.set(Boolean.TRUE);
        buffer.set(new ByteArrayOutputStream());
    }

    void unsetRunningScriptlet() {
        running.remove();
    }

    /**
     * Drops what this thread's scriptlet wrote.
     */
    void clear() {
        buffer.remove();
    }

    /**
     * @return what this thread's scriptlet wrote
     */
    InputStream getInputStream() {
        final ByteArrayOutputStream kept = buffer.get();
        return new ByteArrayInputStream(kept == null ? new byte[0] : kept.toByteArray());
    }

    /**
     * @return true while a scriptlet runs on this thread
     */
    boolean isActive() {
        return running.get() != null;
    }

    @Override
    public void write(final int b) {
        if (isActive()) {
            buffer.get().write(b);
        } else {
            super.write(b);
        }
    }

    @Override
    public void write(final byte[] bytes, final int off, final int len) {
        if (isActive()) {
            buffer.get().write(bytes, off, len);
        } else {
            super.write(bytes, off, len);
        }
    }

    /**
     * Ends a scriptlet's writing: flushes, and leaves the wrapped stream open for the rest of the
     * JVM.
     */
    @Override
    public void close() {
        flush();
    }
}
