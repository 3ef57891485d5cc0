/*
 * Screen for one day's hourly forecast. It reads the title, the date and a JSON list of Hour from
 * its intent extras, wraps each hour in an HOUR ListItem and shows them with ListAdapter. It sets
 * the shared UnitsModule itself before the adapter binds, so formatting does not depend on any
 * other screen having set it first.
 */
package com.fenbevio.iskilibrary.weatherforecast.view;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenbevio.iskilibrary.R;
import com.fenbevio.iskilibrary.helper.HelperModule;
import com.fenbevio.iskilibrary.helper.UnitsModule;
import com.fenbevio.iskilibrary.weatherforecast.model.Hour;
import com.fenbevio.iskilibrary.weatherforecast.model.ListItem;
import com.fenbevio.iskilibrary.weatherforecast.model.Type;

import java.util.ArrayList;
import java.util.List;

/**
 * The hours of one day: the list from the "json" extra, under the forecast's "title" and the
 * day's "date".
 */
public class WeatherForecastHoursActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_forecast_hours);

        // The extras bundle and the action bar from setSupportActionBar are used without null
        // checks, so both must exist.
        Bundle extras = getIntent().getExtras();
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(extras.getString("title"));
        actionBar.setSubtitle(extras.getString("date"));

        // The TypeToken keeps the generic element type, so Gson builds Hour objects. An empty JSON
        // array gives an empty list.
        List<Hour> hours = new Gson().fromJson(extras.getString("json"), new TypeToken<List<Hour>>() {}.getType());
        // This must come before setAdapter, because binding an HOUR row calls
        // ListItem.getTemperature, which uses the static module.
        ListItem.setUnitsModule(UnitsModule.getInstance(getApplicationContext()));
        List<ListItem> listItems = new ArrayList<>();
        for (Hour hour : hours) {
            ListItem listItem = new ListItem();
            listItem.setHour(hour);
            listItem.setType(Type.HOUR);
            listItems.add(listItem);
        }

        RecyclerView listView = findViewById(R.id.recyclerView);
        listView.addItemDecoration(new VerticalSpaceItemDecoration(HelperModule.getPxFromDp(8)));
        listView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        // The listener is null because HOUR rows set no click handler.
        listView.setAdapter(new ListAdapter(listItems, null));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen and returns to the one beneath it.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
