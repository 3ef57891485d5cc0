package com.fenbevio.iskilibrary.dispatch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenbevio.iskilibrary.model.Dispatch;
import com.fenbevio.iskilibrary.ticketwallet.TicketWalletActivity;
import com.fenbevio.iskilibrary.weatherforecast.view.WeatherForecastActivity;

/**
 * Turns a dispatch into the intent of its screen.
 */
public class DispatchModule {
    private final Context context;

    private DispatchModule(Context context) {
        this.context = context;
    }

    public static DispatchModule getInstance(Context context) {
        return new DispatchModule(context);
    }

    /**
     * @param extras passed on to the screen, may be null
     * @return null for a type without a screen
     */
    public Intent getIntent(Dispatch dispatch, Bundle extras) {
        Intent intent;
        if ("ticketWallet".equalsIgnoreCase(dispatch.getType())) {
            intent = new Intent(context, TicketWalletActivity.class);
        }
        else if ("weatherForecast".equalsIgnoreCase(dispatch.getType())) {
            intent = new Intent(context, WeatherForecastActivity.class);
            intent.putExtra("url", dispatch.getUrl());
        }
        else {
            return null;
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }
}
