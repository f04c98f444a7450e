package org.ta.easy.queries.api.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers for values read from dispatch replies.
 */
public class Utility {

    /**
     * Formats tried for an event's "updated_at": the server's date-time text, with a space or
     * with an ISO 'T' between date and time.
     */
    private static final String[] UPDATED_AT_FORMATS = {
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss",
    };

    /**
     * Epoch milliseconds of an event's updated-at text, read as UTC so the value does not move
     * with the device's time zone. The result is stored and compared later to tell whether an
     * event changed, so the same text always gives the same number; null or unparsable text
     * gives 0.
     */
    public static long getDate(String updatedAt) {
        if (updatedAt == null)
            return 0;
        for (String pattern : UPDATED_AT_FORMATS) {
            // A new SimpleDateFormat for each call and pattern, because the class is not
            // thread-safe. Locale.US keeps the digits ASCII whatever the device language.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Strict parsing rejects a value such as month 13 instead of rolling it into the next
            // year, so bad text gives 0 rather than a wrong time.
            format.setLenient(false);
            try {
                // parse(String) stops after the seconds, so any trailing text is ignored. For
                // example, "1970-01-01 00:00:01" gives 1000.
                return format.parse(updatedAt.trim()).getTime();
            } catch (ParseException e) {
                // try the next format
            }
        }
        return 0;
    }
}
