/*
 * Shows a weather forecast loaded as JSON from the URL passed in the starting intent. onCreate
 * styles the loading and error views and starts the GET request. onHttpResponse parses the text
 * with Gson into Root and hands it to showUI, which builds one list adapter per section and
 * switches between them with segmented buttons. Row clicks arrive through the two onClick
 * callbacks, which open the hourly view or a dispatch target. The title stored by showUI is passed
 * on to the hourly view.
 */
package com.fenbevio.iskilibrary.weatherforecast.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.addisonelliott.segmentedbutton.SegmentedButton;
import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.fenbevio.iskilibrary.R;
import com.fenbevio.iskilibrary.base.BaseApplication;
import com.fenbevio.iskilibrary.dispatch.DispatchModule;
import com.fenbevio.iskilibrary.helper.HelperModule;
import com.fenbevio.iskilibrary.helper.UnitsModule;
import com.fenbevio.iskilibrary.model.Dispatch;
import com.fenbevio.iskilibrary.network.HttpModule;
import com.fenbevio.iskilibrary.network.HttpModuleListener;
import com.fenbevio.iskilibrary.weatherforecast.model.Day;
import com.fenbevio.iskilibrary.weatherforecast.model.Hour;
import com.fenbevio.iskilibrary.weatherforecast.model.ListItem;
import com.fenbevio.iskilibrary.weatherforecast.model.Root;
import com.fenbevio.iskilibrary.weatherforecast.model.Section;
import com.fenbevio.iskilibrary.weatherforecast.model.Type;

import java.util.ArrayList;
import java.util.List;

public class WeatherForecastActivity extends AppCompatActivity implements HttpModuleListener, OnClickListener {

    /**
     * Forecast title from the response, set in showUI before any adapter exists, so it is filled
     * whenever a row click passes it on.
     */
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_forecast);

        // The cast requires the app's Application class to be BaseApplication, which supplies the
        // loading icon, its size and its background colour.
        BaseApplication application = (BaseApplication) getApplication();
        HelperModule.styleLoadingView(findViewById(R.id.viewLoading), application.getIconLoading(), application.getBackgroundColorLoading(), application.getIconLoadingWidth(), application.getIconLoadingHeight());
        HelperModule.styleErrorView(findViewById(R.id.viewError));

        // The intent must carry extras with a "url" string; this activity is passed as the
        // listener that receives the response.
        String url = getIntent().getExtras().getString("url");
        HttpModule.getInstance(getApplicationContext()).performHttpGet(url, this, false);
    }

    /**
     * Builds one segmented button and one adapter per section, both in section order. The button
     * position therefore indexes the adapter list. At least one section is needed, because
     * adapters.get(0) is used, and each section needs at least one day, because days.get(0) is
     * used.
     */
    private void showUI(Root root) {
        /* Title being used in other activities */
        title = root.getTitle();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(title);

        toolbar.setVisibility(View.VISIBLE);

        SegmentedButtonGroup segmentedButtonsGroup = findViewById(R.id.segmentedButtonGroup);

        List<Section> sections = root.getSections();

        final List<ListAdapter> adapters = new ArrayList<>();

        // Set custom font
        Typeface typeface = HelperModule.getTypeface(getApplicationContext(), "BrandonGrotesque-Regular");

        // Create segment button and set its text
        for (int i = 0; i < sections.size(); i++) {

            String text = sections.get(i).getText();

            // Inflated without attaching, so the cast to SegmentedButton applies to the button
            // itself; addView below attaches it to the group.
            SegmentedButton button = (SegmentedButton) getLayoutInflater().inflate(R.layout.segmented_button, segmentedButtonsGroup, false);

            if (typeface != null) {
                button.setTextTypeface(typeface);
                button.setSelectedTextTypeface(typeface);
            }

            button.setText(text);

            segmentedButtonsGroup.addView(button);

            List<Day> days = sections.get(i).getDays();

            List<ListItem> listItems = new ArrayList<>();

            // The units module is set statically on ListItem before any item of this section is
            // built.
            ListItem.setUnitsModule(UnitsModule.getInstance(getApplicationContext()));

            ListItem day0 = new ListItem();
            day0.setDay(days.get(0));
            day0.setType(Type.DAY_LARGE);
            // The first day becomes the large row, and its wind chill is converted through
            // UnitsModule into the feels-like text.
            day0.setTemperatureWindChill(getResources().getString(R.string.feelsLikeX, UnitsModule.getInstance(getApplicationContext()).getTemperature(days.get(0).getTemperature().getWindChill())));
            listItems.add(day0);

            /* Add warning object, if available */
            if (root.getWarning() != null) {
                // The warning and the banner come from the root, so every section's list repeats
                // the same ones.
                ListItem warning = new ListItem();
                warning.setWarning(root.getWarning());
                warning.setType(Type.WARNING);
                listItems.add(warning);
            }

            /* Add banner object, if available */
            if (root.getBanner() != null) {
                ListItem banner = new ListItem();
                banner.setBanner(root.getBanner());
                banner.setType(Type.BANNER);
                listItems.add(banner);
            }

            ListItem diagram = new ListItem();
            diagram.setDiagram(sections.get(i).getDiagram());
            diagram.setType(Type.DIAGRAM);
            listItems.add(diagram);

            ListItem item = new ListItem();
            // The heading counts the days after the first, e.g. eight days give 7, and seven DAY
            // rows follow.
            item.setHeading(getResources().getString(R.string.xDayForecast, days.size()-1));
            item.setType(Type.HEADING);
            listItems.add(item);

            for (int p = 1; p < days.size(); p++) {
                ListItem listItem = new ListItem();
                listItem.setDay(days.get(p));
                listItem.setType(Type.DAY);

                listItems.add(listItem);
            }

            // Each adapter gets this activity as its click listener, and its index matches its
            // button's position.
            adapters.add(new ListAdapter(listItems, this));
        }

        final RecyclerView listView = findViewById(R.id.recyclerView);
        // Adds 8 dp of space between rows, converted to pixels.
        listView.addItemDecoration(new VerticalSpaceItemDecoration(HelperModule.getPxFromDp(8)));

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);

        listView.setLayoutManager(layoutManager);
        listView.setAdapter(adapters.get(0));

        segmentedButtonsGroup.setOnPositionChangedListener(new SegmentedButtonGroup.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(int position) {
                // Swapping adapters keeps one RecyclerView for all sections; each section's list
                // was built once above.
                listView.setAdapter(adapters.get(position));
            }
        });

        // The loading view is hidden only after every section's list has been built.
        findViewById(R.id.viewLoading).setVisibility(View.GONE);
    }

    @Override
    public void onHttpResponse(String json, boolean success, String message) {
        // Only JsonSyntaxException from parsing is caught; both failure paths show the error view
        // and hide the loading view.
        if (success) {
            try {
                Root root = new Gson().fromJson(json, Root.class);
                showUI(root);
            } catch (JsonSyntaxException e) {
                findViewById(R.id.viewError).setVisibility(View.VISIBLE);
                findViewById(R.id.viewLoading).setVisibility(View.GONE);
                e.printStackTrace();
            }
        } else {
            findViewById(R.id.viewError).setVisibility(View.VISIBLE);
            findViewById(R.id.viewLoading).setVisibility(View.GONE);
        }
    }

    @Override
    public void onAuthorizationFailed() {

    }

    @Override
    public void onHttpResponse(byte[] bytes, boolean success) {

    }

    @Override
    public void onHttpResponse(Bitmap bitmap, boolean success) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The home button enabled in showUI closes this screen; the event still goes to the
        // superclass.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(List<Hour> hours, String date) {
        // Hours are serialised back to JSON so they can travel as a string extra, together with
        // the date and the forecast title.
        String json = new Gson().toJson(hours);

        Intent intent = new Intent(getApplicationContext(), WeatherForecastHoursActivity.class);
        intent.putExtra("json", json);
        intent.putExtra("date", date);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    @Override
    public void onClick(Dispatch dispatch) {
        // DispatchModule maps the dispatch to an intent; when it returns null, the click does
        // nothing.
        Intent intent = DispatchModule.getInstance(getApplicationContext()).getIntent(dispatch, null);

        if (intent != null) {
            startActivity(intent);
        }
    }
}
