package com.fenvedex.engine;

import java.util.Calendar;

/**
 * Splits a time in milliseconds into its local date and time parts.
 */
public final class DateValue {

    private DateValue() {
    }

    /** Midnight of the same local day. */
    public static long toDateOnly(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The same local time of day on 1 January 1970. */
    public static long toTimeOnly(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(1970, Calendar.JANUARY, 1);
        return c.getTimeInMillis();
    }
}
