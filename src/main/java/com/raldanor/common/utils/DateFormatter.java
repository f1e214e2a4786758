/*
 * Converts between Date and RFC 3339 text: formatting takes its offset from the JVM's default
 * zone, while parsing keeps the instant and drops the offset.
 */
package com.raldanor.common.utils;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * RFC 3339 dates, such as 2024-05-01T10:15:30+02:00.
 */
public final class DateFormatter {

    private DateFormatter() {
    }

    public static String formatDateAsRFC3339(final Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toOffsetDateTime()
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    public static Date parseDateAsRFC3339(final String date) {
        return Date.from(OffsetDateTime.parse(date).toInstant());
    }
}
