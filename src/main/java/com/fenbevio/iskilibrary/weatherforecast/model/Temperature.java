/*
 * A day's temperature values. min and max make the day row's "max / min" text, and windChill is
 * kept alongside them.
 */
package com.fenbevio.iskilibrary.weatherforecast.model;

/**
 * A day's temperatures in degrees Celsius.
 */
public class Temperature {
    private double min;
    private double max;
    private double windChill;

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public double getWindChill() {
        return windChill;
    }
}
