package kd.sit.sitbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date and time helpers.
 */
public final class SITDateTimeUtils {
    private SITDateTimeUtils() {
    }

    /**
     * The date cut to the precision of the pattern: formatted with it and read back, so
     * "yyyy-MM-dd HH:mm:ss" drops the milliseconds.
     */
    public static Date formatDateToDate(Date date, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.parse(format.format(date));
    }
}
