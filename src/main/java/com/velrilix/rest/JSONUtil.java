/*
 * Converts between Date values and strings in DATE_PATTERN, shifting by the default time zone's
 * offset in minutes. The two convertDate methods apply opposite shifts, so parsing a string and
 * formatting the result reproduce the same text.
 */
package com.velrilix.rest;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class JSONUtil
{
    private static final String TAG  = "com.example.velrilix.rest.JSONUtil";
    public final static String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    public static Date convertDate(String sDate)
    {
        Date result = null;
        if(sDate != null && sDate.length() != 0)
        {
            SimpleDateFormat sdf =
                    new SimpleDateFormat(DATE_PATTERN, Locale.getDefault());
            try {
                // The literal 'Z' is matched, not read as a zone, so the text is parsed as local
                // time and then moved by the local offset. Unparseable text is logged and yields
                // null.
                result = sdf.parse(sDate);
                result = getTimezoneDate(result);
            }
            catch(ParseException pe)
            {
                Log.e(TAG, "Unable to parse date!" + pe);
            }
        }
        return result;
    }

    /**
     * Returns the default zone's offset at that instant in minutes. For example, 3,600,000 ms for
     * UTC+1 becomes 60, and zones west of UTC give negative values.
     */
    public static int getTimezoneOffset(Date aDate)
    {
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getOffset(aDate.getTime());
        offset = offset/(60 * 1000);

        return offset;
    }

    public static Date getTimezoneDate(Date aDate)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(aDate);

        int offset = getTimezoneOffset(aDate);
        c.add(Calendar.MINUTE, offset);

        return c.getTime();
    }

    public static String convertDate(Date aDate)
    {
        if (aDate == null) {
            return null;
        }

        Calendar c = Calendar.getInstance();
        c.setTime(aDate);

        int offset = getTimezoneOffset(aDate);
        // Subtracting the offset undoes the shift added on parsing. For example, 14:00 in UTC+2 is
        // written as 12:00.
        c.add(Calendar.MINUTE, offset * -1);

        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN, Locale.getDefault());

        String result = null;
        if(aDate != null) {
            result = sdf.format(c.getTime());
        }
        return result;
    }


}
