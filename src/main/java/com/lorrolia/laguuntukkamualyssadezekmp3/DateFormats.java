package com.lorrolia.laguuntukkamualyssadezekmp3;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as stored in the feed tables: UTC text that sorts by time.
 */
final class DateFormats {
    private DateFormats() {
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static String formatNow() {
        return format().format(new Date());
    }

    /** The date the text gives, or null where it gives none. */
    static Date parse(String text) {
        try {
            return format().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
