package com.fenbevio.iskilibrary.weatherforecast.view;

import com.fenbevio.iskilibrary.model.Dispatch;
import com.fenbevio.iskilibrary.weatherforecast.model.Hour;

import java.util.List;

/**
 * Taps in a forecast list: a day (its hours and date) or an item that leads to another screen.
 */
public interface OnClickListener {
    void onClick(List<Hour> hours, String date);
    void onClick(Dispatch dispatch);
}
