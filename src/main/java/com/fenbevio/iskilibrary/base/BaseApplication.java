/*
 * Application entry point that starts the plugin and supplies the loading view's icon, its colour
 * and a 64 dp icon size to the screens.
 */
package com.fenbevio.iskilibrary.base;

import android.app.Application;

import androidx.core.content.ContextCompat;

import com.fenbevio.iskilibrary.R;
import com.fenbevio.iskilibrary.helper.HelperModule;
import com.fenbevio.iskilibrary.ticketwallet.MibeFenHelperModule;

/**
 * The app: starts the hands-free gate plugin and tells the screens how their loading view looks.
 */
public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after super.onCreate, so the plugin is started with the application already
        // created.
        MibeFenHelperModule.initializeMibeFen(this);
    }

    public int getIconLoading() {
        return R.drawable.icon_loading;
    }

    public int getBackgroundColorLoading() {
        return ContextCompat.getColor(this, R.color.backgroundLoading);
    }

    public int getIconLoadingWidth() {
        // Converted with the system density, e.g. 64 dp at density 2.0 is 128 px.
        return HelperModule.getPxFromDp(64);
    }

    public int getIconLoadingHeight() {
        return HelperModule.getPxFromDp(64);
    }
}
