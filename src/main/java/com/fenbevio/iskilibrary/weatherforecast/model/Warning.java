/*
 * Warning text, shown unchanged in a WARNING row.
 */
package com.fenbevio.iskilibrary.weatherforecast.model;

public class Warning {
    private String text;

    public String getText() {
        return text;
    }
}
