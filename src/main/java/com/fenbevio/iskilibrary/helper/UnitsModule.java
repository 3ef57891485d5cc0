package com.fenbevio.iskilibrary.helper;

import android.content.Context;

/**
 * Writes the forecast's values for display, in the numbers of the app's locale.
 */
public class UnitsModule {
    private static UnitsModule instance;
    private final Context context;

    private UnitsModule(Context context) {
        this.context = context.getApplicationContext();
    }

    public static UnitsModule getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new UnitsModule(context);
        }
        return instance;
    }

    /**
     * @param celsius as the forecast gives it
     * @return rounded to whole degrees, e.g. "-3 °C"
     */
    public String getTemperature(double celsius) {
        return String.format(context.getResources().getConfiguration().getLocales().get(0), "%d °C", Math.round(celsius));
    }
}
