package com.fenbevio.iskilibrary.weatherforecast.model;

import java.util.List;

/**
 * The forecast JSON: a title, one section per place (e.g. valley and summit), and a warning and a
 * banner that every section shows when present.
 */
public class Root {
    private String title;
    private List<Section> sections;
    private Warning warning;
    private Banner banner;

    public String getTitle() {
        return title;
    }

    public List<Section> getSections() {
        return sections;
    }

    public Warning getWarning() {
        return warning;
    }

    public Banner getBanner() {
        return banner;
    }
}
