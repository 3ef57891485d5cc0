package com.fenbevio.iskilibrary.weatherforecast.model;

import java.util.List;

/**
 * The forecast of one place: its button text, its days (today first) and its diagram.
 */
public class Section {
    private String text;
    private List<Day> days;
    private Diagram diagram;

    public String getText() {
        return text;
    }

    public List<Day> getDays() {
        return days;
    }

    public Diagram getDiagram() {
        return diagram;
    }
}
