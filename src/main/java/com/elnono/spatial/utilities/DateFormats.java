package com.elnono.spatial.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateFormats
{
    /**
     * Inserts a colon before the last two digits of the zone offset, turning "+0200" into
     * "+02:00". This relies on the formatted text being exactly 28 characters long.
     */
    public static String formatDateTime(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        String output = sdf.format(date);
        output = output.substring(0, 26) + ":" + output.substring(26);
        return output;
    }
    public static String formatDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String output = sdf.format(date);
        return output;
    }

    /**
     * Every "Z" becomes "+00:00". Returns null when the text is shorter than 24 characters or
     * doesn't parse; parse errors are also logged.
     */
    public static Date parseDateTime(String dateString) {
        String value = dateString.replace("Z", "+00:00");

        SimpleDateFormat sdf;
        Date d = null;

        try {
            value = value.substring(0, 24) + value.substring(24);
            sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            d = sdf.parse(value);
        } catch (IndexOutOfBoundsException e) {
            // Too short to be a date-time value
        } catch (Exception e) {
            e.printStackTrace();
        }
        return d;
    }

    /**
     * Returns null, after logging, when the text doesn't parse.
     */
    public static Date parseDate(String dateString)
    {
        SimpleDateFormat sdf;
        Date d = null;

        try {

            sdf = new SimpleDateFormat("yyyy-MM-dd");
            d = sdf.parse(dateString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return d;
    }


}
