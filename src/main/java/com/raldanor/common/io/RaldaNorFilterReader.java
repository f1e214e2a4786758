package com.raldanor.common.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Splits a stream at the line holding a unique id. Reading the preceding part gives the lines before
 * that line, then the end; otherwise the reader skips through that line and gives the rest.
 */
public class RaldaNorFilterReader extends BufferedReader {

    private final String uniqueId;
    private boolean readPreceding;
    private boolean idSeen;

    public RaldaNorFilterReader(final Reader in, final String uniqueId) {
        this(in, uniqueId, false);
    }

    public RaldaNorFilterReader(final Reader in, final String uniqueId, final boolean readPreceding) {
        super(in);
        this.uniqueId = uniqueId;
        this.readPreceding = readPreceding;
    }

    public void setReadPreceding(final boolean readPreceding) {
        this.readPreceding = readPreceding;
    }

    @Override
    public String readLine() throws IOException {
        if (readPreceding) {
            if (idSeen) {
                return null;
            }
            final String line = super.readLine();
            idSeen = line != null && line.contains(uniqueId);
            return idSeen ? null : line;
        }
        while (!idSeen) {
            final String line = super.readLine();
            if (line == null) {
                return null;
            }
            idSeen = line.contains(uniqueId);
        }
        return super.readLine();
    }
}
