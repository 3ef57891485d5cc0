package com.fenbevio.iskilibrary.helper;

import java.text.DateFormat;
import java.util.Date;

public class DateModule {

    /**
     * Date and time in the given DateFormat style, e.g. DateFormat.SHORT; "" for no date.
     */
    public static String getDateTime(Date date, int style) {
        return date == null ? "" : DateFormat.getDateTimeInstance(style, style).format(date);
    }
}
