/*
 * Wraps a reader and keeps a running total of the characters each read returns, failing once that
 * total passes the limit.
 */
package com.raldanor.common.io;

import com.raldanor.common.utils.Utils;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A reader that refuses to read more characters than the output limit: the property
 * ef.service.output.limit, in bytes, default 50 MB.
 */
public class LimitedReader extends FilterReader {

    /**
     * Read from the property once per reader; a non-numeric value makes construction fail with
     * NumberFormatException.
     */
    private final long limit = Long.parseLong(Utils.getProperty("ef.service.output.limit", "52428800"));
    private long read;

    public LimitedReader(final Reader in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        final int c = super.read();
        count(c < 0 ? 0 : 1);
        return c;
    }

    @Override
    public int read(final char[] buffer, final int offset, final int length) throws IOException {
        final int n = super.read(buffer, offset, length);
        count(Math.max(n, 0));
        return n;
    }

    /**
     * End of stream counts as zero. The exception comes after the characters are already in the
     * buffer: with a limit of 10, reads of 6 then 5 fail on the second read, while a total of
     * exactly 10 passes.
     */
    private void count(final int n) throws LimitExceededException {
        read += n;
        if (read > limit) {
            throw new LimitExceededException(limit);
        }
    }
}
