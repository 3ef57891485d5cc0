/*
 * One forecast day. Date and text are shown as given, temperature feeds the row's formatted value,
 * and hours is what a tap on the day's row passes on.
 */
package com.fenbevio.iskilibrary.weatherforecast.model;

import java.util.List;

public class Day {
    private String date;
    private String text;
    private Temperature temperature;
    private List<Hour> hours;

    public String getDate() {
        return date;
    }

    public String getText() {
        return text;
    }

    public Temperature getTemperature() {
        return temperature;
    }

    public List<Hour> getHours() {
        return hours;
    }
}
