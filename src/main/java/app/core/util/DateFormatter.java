/*
 * Date helpers built on the default Calendar and on the device's date and time format settings.
 */
package app.core.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateFormatter {

    private DateFormatter() {
    }

    /**
     * Compares year and day of year in the default time zone, so two instants can match here but
     * not in another zone.
     */
    public static boolean isSameDay(Date a, Date b) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Follows the device's 12- or 24-hour setting; the given zone is applied to the formatter, not
     * to the date.
     */
    public static String formatTime(Context context, Date date, TimeZone zone) {
        DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
        format.setTimeZone(zone);
        return format.format(date);
    }

    public static String formatDate(Context context, Date date, TimeZone zone) {
        DateFormat format = android.text.format.DateFormat.getMediumDateFormat(context);
        format.setTimeZone(zone);
        return format.format(date);
    }
}
