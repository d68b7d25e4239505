// Stand-in for the platform's HR layer: dates from text.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class HRDateTimeUtils {
    private HRDateTimeUtils() {
    }

    /** A date written "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; text after the date is not read. */
    public static Date parseDate(String text) throws ParseException {
        try {
            return format("yyyy-MM-dd HH:mm:ss").parse(text);
        } catch (ParseException e) {
            return format("yyyy-MM-dd").parse(text);
        }
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        return f;
    }
}
