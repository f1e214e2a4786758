/*
 * An IOException that carries the exceeded limit and can render it in human-readable units.
 */
package com.raldanor.common.io;

import java.io.IOException;

/**
 * Thrown by a {@link LimitedReader} that has read more than its limit.
 */
public class LimitExceededException extends IOException {

    private static final long serialVersionUID = 1L;

    private final long byteLimit;

    public LimitExceededException(final long byteLimit) {
        super("output exceeds the limit of " + byteLimit + " bytes");
        this.byteLimit = byteLimit;
    }

    public String byteLimitAsReadableSize() {
        final String[] units = { "bytes", "KB", "MB", "GB" };
        double size = byteLimit;
        int unit = 0;
        // Divides by 1024 while the size is 1024 or more, stopping at GB: 52428800 gives 51200 KB,
        // then 50 MB, printed "50 MB"; 1536 gives "1.5 KB", with one decimal formatted in the
        // default locale.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return (size == Math.floor(size) ? String.valueOf((long) size) : String.format("%.1f", size)) + " "
                + units[unit];
    }
}
