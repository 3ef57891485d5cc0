package com.fenbevio.iskilibrary.weatherforecast.model;

/**
 * The section's forecast chart as a Base64 PNG.
 */
public class Diagram {
    private String image;

    public String getImage() {
        return image;
    }
}
