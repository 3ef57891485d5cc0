package com.fenbevio.iskilibrary.weatherforecast.model;

import com.fenbevio.iskilibrary.model.Dispatch;

/**
 * A text that leads to another screen when tapped, if it has a dispatch.
 */
public class Banner {
    private String text;
    private Dispatch dispatch;

    public String getText() {
        return text;
    }

    public Dispatch getDispatch() {
        return dispatch;
    }
}
