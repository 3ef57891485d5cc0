/*
 * Robolectric tests for the forecast screens, run against a local server that answers each path
 * with the JSON set for it. The forecast JSON is written with single quotes, and serve() turns
 * them into double quotes. open() starts WeatherForecastActivity for a path and waits until its
 * loading view is no longer visible. rows() flattens the list into its texts, counting each shown
 * image as "<image>", so a whole screen can be compared as one list. The tests cover the title,
 * the section buttons and the rows, a forecast without warning or banner, switching sections,
 * opening a day's hours, following a dispatch item, and the error view.
 */
package com.fenbevio.iskilibrary.weatherforecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fenbevio.iskilibrary.R;
import com.fenbevio.iskilibrary.weatherforecast.view.WeatherForecastActivity;
import com.fenbevio.iskilibrary.weatherforecast.view.WeatherForecastHoursActivity;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherForecastTest {

    /**
     * Used as the diagram image of both sections; when shown, it appears in rows() as "<image>".
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";
    /**
     * The temperatures are rounded in the list: the first day's max of 2.6 shows as "3 °C", its
     * min of -4.4 as "-4 °C" and its windChill of -7.6 as "Feels like -8 °C". The heading counts
     * the days after the first, so the three days here give "2 day forecast".
     */
    private static final String VALLEY = "{'text': 'Valley', 'diagram': {'image': '" + PNG + "'}, 'days': ["
        + "{'date': 'Mon', 'text': 'Sunny', 'temperature': {'min': -4.4, 'max': 2.6, 'windChill': -7.6}, 'hours': []},"
        + "{'date': 'Tue', 'text': 'Snow', 'temperature': {'min': -6, 'max': -1}, 'hours': [{'time': '10:00', 'text': 'Snow', 'temperature': -5.2}]},"
        + "{'date': 'Wed', 'text': 'Cloudy', 'temperature': {'min': -5, 'max': 0}, 'hours': []}]}";
    private static final String SUMMIT = "{'text': 'Summit', 'diagram': {'image': '" + PNG + "'}, 'days': ["
        + "{'date': 'Mon', 'text': 'Windy', 'temperature': {'min': -12, 'max': -8, 'windChill': -20}, 'hours': []},"
        + "{'date': 'Tue', 'text': 'Fog', 'temperature': {'min': -10, 'max': -7}, 'hours': []}]}";

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer();
        // The forecast has a warning and a banner whose dispatch opens another forecast screen at
        // /webcams.
        serve("/forecast", "{'title': 'Saalbach', 'warning': {'text': 'Avalanche danger 3'},"
            + "'banner': {'text': 'Webcams', 'dispatch': {'type': 'weatherForecast', 'url': '" + server.baseUrl() + "/webcams'}},"
            + "'sections': [" + VALLEY + "," + SUMMIT + "]}");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void serve(String path, String json) {
        // Every single quote becomes a double quote, so texts in these fixtures cannot contain an
        // apostrophe.
        server.answer(path, 200, json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    /** The forecast screen of the path, once its answer has come. */
    private WeatherForecastActivity open(String path) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeatherForecastActivity.class).putExtra("url", server.baseUrl() + path);
        WeatherForecastActivity activity = Robolectric.buildActivity(WeatherForecastActivity.class, intent).setup().get();
        // Waits at most 500 polls; if loading never ends, the activity is returned anyway so the
        // error test can inspect the view it shows.
        for (int i = 0; i < 500 && activity.findViewById(R.id.viewLoading).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return activity;
    }

    private static RecyclerView list(AppCompatActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The 4000 px height lets every row of a section be laid out, so the indexes of getChildAt
        // match the row order.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** The texts of the list's rows in order; a shown image counts as "<image>". */
    private static List<String> rows(AppCompatActivity activity) {
        List<String> texts = new ArrayList<>();
        collect(list(activity), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // TextView is checked first, so a text widget is recorded as text even if it is also a
        // ViewGroup. An ImageView with no drawable and any other kind of view add nothing.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            texts.add("<image>");
        }
        else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void aForecastShowsTitleSectionButtonsAndTheFirstSectionsList() throws Exception {
        WeatherForecastActivity activity = open("/forecast");

        assertEquals("Saalbach", activity.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        ViewGroup buttons = activity.findViewById(R.id.segmentedButtonGroup);
        assertEquals(2, buttons.getChildCount());
        assertEquals("Valley", ((TextView) buttons.getChildAt(0)).getText().toString());
        assertEquals("Summit", ((TextView) buttons.getChildAt(1)).getText().toString());
        // The order is: first day, warning, banner, diagram, heading, then each remaining day with
        // its date, weather text and max / min.
        assertEquals(List.of("Mon", "3 °C / -4 °C", "Sunny", "Feels like -8 °C", "Avalanche danger 3", "Webcams", "<image>",
            "2 day forecast", "Tue", "Snow", "-1 °C / -6 °C", "Wed", "Cloudy", "0 °C / -5 °C"), rows(activity));
    }

    @Test
    public void withoutWarningAndBannerTheListHasNeither() throws Exception {
        serve("/plain", "{'title': 'Hinterglemm', 'sections': [" + SUMMIT + "]}");

        // Without warning and banner the first day is followed directly by the diagram; the two
        // days of the section give "1 day forecast".
        assertEquals(List.of("Mon", "-8 °C / -12 °C", "Windy", "Feels like -20 °C", "<image>", "1 day forecast", "Tue", "Fog", "-7 °C / -10 °C"),
            rows(open("/plain")));
    }

    @Test
    public void theOtherSectionsButtonShowsItsList() throws Exception {
        WeatherForecastActivity activity = open("/forecast");

        ((ViewGroup) activity.findViewById(R.id.segmentedButtonGroup)).getChildAt(1).performClick();

        List<String> rows = rows(activity);
        // After the Summit button is pressed, its first day fills the first four rows. The
        // warning, the banner and the diagram fill rows 4 to 6, so the heading starts at row 7.
        assertEquals(List.of("Mon", "-8 °C / -12 °C", "Windy", "Feels like -20 °C"), rows.subList(0, 4));
        assertEquals(List.of("1 day forecast", "Tue", "Fog", "-7 °C / -10 °C"), rows.subList(7, 11));
    }

    @Test
    public void tappingADayOpensItsHours() throws Exception {
        WeatherForecastActivity activity = open("/forecast");

        // rows: day 0, warning, banner, diagram, heading, Tue
        list(activity).getChildAt(5).performClick();

        Intent hours = shadowOf(activity).getNextStartedActivity();
        WeatherForecastHoursActivity hoursActivity = Robolectric.buildActivity(WeatherForecastHoursActivity.class, hours).setup().get();
        assertEquals("Saalbach", hoursActivity.getSupportActionBar().getTitle());
        assertEquals("Tue", hoursActivity.getSupportActionBar().getSubtitle());
        // The hours screen takes its title from the forecast and its subtitle from the day's date,
        // and it rounds the hour's -5.2 to "-5 °C".
        assertEquals(List.of("10:00", "Snow", "-5 °C"), rows(hoursActivity));
    }

    @Test
    public void aDispatchItemOpensItsScreenAndUpClosesTheForecast() throws Exception {
        WeatherForecastActivity activity = open("/forecast");

        // Child 2 is the banner; its dispatch of type weatherForecast starts another forecast
        // screen with the dispatch URL as its url extra.
        list(activity).getChildAt(2).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WeatherForecastActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/webcams", next.getStringExtra("url"));
        // The home menu item finishes the forecast screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedRequestOrUnparsableJsonShowsTheErrorView() throws Exception {
        // /broken serves JSON cut off in the middle, and /missing has no answer set; the error
        // view shows in both cases.
        serve("/broken", "{'title': 'Saalbach', 'sections': [");

        for (String path : List.of("/missing", "/broken")) {
            WeatherForecastActivity activity = open(path);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.viewError).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.viewLoading).getVisibility());
        }
    }
}
