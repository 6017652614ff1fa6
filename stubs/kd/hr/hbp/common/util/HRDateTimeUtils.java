package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the host platform's date helper. Without a pattern, a date is "yyyy-MM-dd" and a
 * date-time text is "yyyy-MM-dd HH:mm:ss".
 */
public class HRDateTimeUtils {

    private HRDateTimeUtils() {
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static String formatDate(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(text);
    }

    public static Date parseDate(String text) throws ParseException {
        return parseDate(text, "yyyy-MM-dd HH:mm:ss");
    }
}
