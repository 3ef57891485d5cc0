/*
 * One hourly forecast entry. The time is shown as given, and the raw temperature number is
 * formatted by ListItem through UnitsModule.
 */
package com.fenbevio.iskilibrary.weatherforecast.model;

public class Hour {
    private String time;
    private String text;
    private double temperature;

    public String getTime() {
        return time;
    }

    public String getText() {
        return text;
    }

    public double getTemperature() {
        return temperature;
    }
}
