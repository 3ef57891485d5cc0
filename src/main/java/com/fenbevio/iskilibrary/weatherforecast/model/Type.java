package com.fenbevio.iskilibrary.weatherforecast.model;

/**
 * What a list item shows; ListAdapter picks the row layout by it.
 */
public enum Type {
    DAY_LARGE, WARNING, BANNER, DIAGRAM, HEADING, DAY, HOUR
}
