package com.fenbevio.iskilibrary.weatherforecast.model;

import com.fenbevio.iskilibrary.model.ItemMenu;

import java.util.List;

/**
 * The forecast JSON: a title, one section per place (e.g. valley and summit), and a warning and a
 * banner that every section shows when present.
 */
public class Root {
    private String title;
    private List<Section> sections;
    private Warning warning;
    private ItemMenu banner;

    public String getTitle() {
        return title;
    }

    public List<Section> getSections() {
        return sections;
    }

    public Warning getWarning() {
        return warning;
    }

    public ItemMenu getBanner() {
        return banner;
    }
}
