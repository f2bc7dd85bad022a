package com.pelvevik.trivia;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

//Current date and time as a formatted string
public class DateUtils {
    public static String currentTimestamp() {
        //Get calendar instance and set format
        Calendar c = Calendar.getInstance();
        // Locale.ENGLISH keeps digits in ASCII whatever the device language; HH is 24-hour time in
        // the device's default time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

        String programDate = df.format(c.getTime());

        return programDate;
    }
}
