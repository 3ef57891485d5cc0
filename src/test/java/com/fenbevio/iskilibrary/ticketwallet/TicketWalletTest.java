/*
 * Robolectric tests for the ticket wallet screen: opening it from the start screen, showing cards
 * or the tutorial, skipping malformed files, importing and downloading tickets, refreshing from
 * the account, switching a ticket on and off, error dialogs, and the reminder for a ticket that is
 * not yet valid. Each test resets and starts the plugin and runs its own TicketServer, which is
 * stopped afterwards. In these runs the plugin's token check refuses with INVALID_MIBEFEN_TOKEN,
 * so the tests call the wallet's private steps that follow the check (showWallet, storeTicket,
 * showSavedTicket, filterAlreadySavedUrls) by reflection and inject its fields with
 * WalletTestSupport.set. card() lays the list out so that a given position has a bound view.
 */
package com.fenbevio.iskilibrary.ticketwallet;

import static com.fenbevio.iskilibrary.ticketwallet.WalletTestSupport.DAY;
import static com.fenbevio.iskilibrary.ticketwallet.WalletTestSupport.call;
import static com.fenbevio.iskilibrary.ticketwallet.WalletTestSupport.context;
import static com.fenbevio.iskilibrary.ticketwallet.WalletTestSupport.idle;
import static com.fenbevio.iskilibrary.ticketwallet.WalletTestSupport.openWallet;
import static com.fenbevio.iskilibrary.ticketwallet.WalletTestSupport.set;
import static com.fenbevio.iskilibrary.ticketwallet.WalletTestSupport.storeSettings;
import static com.fenbevio.iskilibrary.ticketwallet.WalletTestSupport.storeTicket;
import static com.fenbevio.iskilibrary.ticketwallet.WalletTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.ble.TicketService;
import app.mibefen.MibeFenManager;

import com.evberel.mibefen_plugin.enums.MibeFenError;
import com.evberel.mibefen_plugin.enums.MibeFenState;
import com.evberel.mibefen_plugin.object.MibeFenTicket;
import com.fenbevio.iskilibrary.start.view.StartActivity;
import com.fenbevio.iskilibrary.storage.InternalStorageModule;
import com.fenbevio.iskilibrary.storage.SharedPreferencesModule;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import fenbevio.saalbachhinterglemm.R;
import standin.AccountSignIn;
import standin.PluginBackend;
import standin.TicketServer;

@RunWith(RobolectricTestRunner.class)
public class TicketWalletTest {

    /**
     * Fixed once per test so that every validity date in a test is measured from the same instant.
     */
    private final long now = System.currentTimeMillis();
    /**
     * Created in start() and stopped in stop(), which JUnit runs even when a test fails.
     */
    private TicketServer server;

    @Before
    public void start() throws Exception {
        WalletTestSupport.startPlugin();
        server = new TicketServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Measures and lays out the list at an exact size so the position gets a bound view holder; an
     * unbound position makes the final line throw a NullPointerException.
     */
    private static View card(TicketWalletFragment wallet, int position) {
        RecyclerView list = wallet.getView().findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The latest dialog must be an AlertDialog, otherwise the cast throws; its text is read from
     * the platform's message view.
     */
    private static String lastDialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void theStartOpensTheWalletWhoseErrorViewShowsWithTheShippedToken() {
        Application app = (Application) context();
        // No settings are stored here: the start screen writes the ticketWalletScreen file itself,
        // as the next assertion checks, and then starts TicketWalletActivity.
        Robolectric.buildActivity(StartActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(TicketWalletActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(InternalStorageModule.openFile(app, "ticketWalletScreen", "ticketWalletScreen"));

        // Without the showWallet step that follows the token check, the wallet stays on its error
        // view and the loading view is hidden.
        TicketWalletFragment wallet = openWallet();
        assertEquals(View.VISIBLE, wallet.getView().findViewById(R.id.frameLayoutError).getVisibility());
        assertEquals(View.GONE, wallet.getView().findViewById(R.id.frameLayoutLoading).getVisibility());
    }

    @Test
    public void storedTicketsShowAsCardsAndAnEmptyWalletShowsTheTutorial() throws Exception {
        storeSettings("https://localhost:1/none");
        TicketWalletFragment empty = openWallet();
        // With settings stored but no ticket files, showWallet shows the tutorial view.
        call(empty, "showWallet");
        assertEquals(View.VISIBLE, empty.getView().findViewById(R.id.noTicketConfiguration).getVisibility());

        storeTicket("PS-1", "Day pass", new Date(now - DAY), new Date(now + DAY), null);
        storeTicket("PS-2", "Season pass", new Date(now - DAY), new Date(now + 2 * DAY), null);
        // PS-2 is stored last, so it is the newest and becomes card 0; marking it active while the
        // plugin is RUNNING makes its switch checked and its state text active.
        SharedPreferencesModule.putString(context(), "sharedPreferencesGeneral", "activeMibeFenTicket", "PS-2");
        MibeFenManager.instance.setState(MibeFenState.RUNNING);
        TicketWalletFragment wallet = openWallet();
        call(wallet, "showWallet");

        View season = card(wallet, 0);
        assertEquals("Season pass", text(season, R.id.textViewProductName));
        // storeTicket always writes Glemmtal as the area, and the transfer info line shows the
        // ticket's psnr.
        assertEquals("Glemmtal", text(season, R.id.textViewValidAreaName));
        assertEquals("PS-2", text(season, R.id.textViewTicketTransferInfo));
        assertFalse(text(season, R.id.textViewValidTo).isEmpty());
        assertNotNull(((ImageView) season.findViewById(R.id.imageViewQrCode)).getDrawable());
        assertTrue(((SwitchCompat) season.findViewById(R.id.switchTicketState)).isChecked());
        assertEquals(context().getString(com.fenbevio.iskilibrary.R.string.active), text(season, R.id.textViewTicketState));
        // Card 1 is PS-1, which is not the active ticket, so its state text is inactive.
        assertEquals(context().getString(com.fenbevio.iskilibrary.R.string.inactive), text(card(wallet, 1), R.id.textViewTicketState));
        assertEquals(View.GONE, wallet.getView().findViewById(R.id.noTicketConfiguration).getVisibility());
    }

    @Test
    public void aTicketFileThatIsEmptyOrLacksAValidIconIsSkipped() throws Exception {
        storeSettings("https://localhost:1/none");
        storeTicket("PS-1", "Day pass", new Date(now - DAY), new Date(now + DAY), null);
        // Of the four files only PS-1 has a readable icon, so the list gets a single card.
        InternalStorageModule.saveFile(context(), "ticketWallet", "PS-3", "");
        InternalStorageModule.saveFile(context(), "ticketWallet", "PS-4", "{\"psnr\":\"PS-4\"}");
        InternalStorageModule.saveFile(context(), "ticketWallet", "PS-5", "{\"psnr\":\"PS-5\",\"icon\":\"A\"}");
        TicketWalletFragment wallet = openWallet();
        call(wallet, "showWallet");
        assertEquals(1, ((RecyclerView) wallet.getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        // the empty file still counts as saved, and a refresh passes it by
        assertTrue((Boolean) call(wallet, "isTicketAlreadySaved", "PS-3", "https://localhost:1/t/3"));
        // The list object is injected into the wallet's ticketUrls field so that this test can
        // read it after filterAlreadySavedUrls has run; the URL is still there, so the list size
        // stays 1.
        List<String> urls = new ArrayList<>(List.of("https://localhost:1/t/3"));
        set(wallet, "ticketUrls", urls);
        call(wallet, "filterAlreadySavedUrls");
        assertEquals(1, urls.size());
    }

    @Test
    public void anImportIsRefusedByTheTokenCheckAndADownloadedTicketIsStoredOnce() throws Exception {
        storeSettings("https://localhost:1/none");
        storeTicket("PS-1", "Day pass", new Date(now - DAY), new Date(now + DAY), null);
        TicketWalletFragment wallet = openWallet();
        call(wallet, "showWallet");
        // serveTicket publishes the pass at the path and returns its full URL, which is used below
        // as the scanned value.
        String url = server.serveTicket("/t/7", new TicketServer.Pass("PS-7", "Week pass", "Adult", "Glemmtal", "5", "12",
                new Date(now - DAY), new Date(now + 7 * DAY), "B-7", null));

        Intent scanned = new Intent().putExtra("displayValue", url);
        // A scan result with request code 4 starts an import of the URL. The token check answers
        // on another thread, so waitFor polls until its dialog appears.
        wallet.onActivityResult(4, Activity.RESULT_OK, scanned);
        waitFor(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(context().getString(com.fenbevio.iskilibrary.R.string.newStatusMessageReceivedStatusCode, "INVALID_MIBEFEN_TOKEN"), lastDialogMessage());

        // behind the check: the plugin's download
        Optional<MibeFenTicket> downloaded = new TicketService().loadTicket(url);
        // storeTicket takes the Optional from the download plus the URL and returns the new list
        // item; showSavedTicket adds that item as the newest card, at position 0.
        ListItemTicket saved = (ListItemTicket) call(wallet, "storeTicket", downloaded, url);
        call(wallet, "showSavedTicket", saved);
        assertNotNull(InternalStorageModule.openFile(context(), "ticketWallet", "PS-7"));
        assertEquals("Week pass", text(card(wallet, 0), R.id.textViewProductName));
        // Storing the same ticket a second time returns null and writes no file, so the folder
        // holds PS-1 and PS-7 only.
        assertNull(call(wallet, "storeTicket", downloaded, url));
        assertEquals(2, InternalStorageModule.listFiles(context(), "ticketWallet").length);

        // an automatic import that hits the download limit remembers its URL, silently
        server.answer("/t/limit", 429, new byte[0]);
        String limited = server.baseUrl() + "/t/limit";
        set(wallet, "automaticTicketImport", true);
        set(wallet, "currentTicketUrl", limited);
        // Clearing the recorded dialogs lets the null check below prove that the failed load
        // showed no dialog.
        ShadowDialog.reset();
        new TicketService().loadTicket(limited);
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        // The URL is remembered as a JSON array of strings in the general shared preferences.
        assertEquals("[\"" + limited + "\"]", SharedPreferencesModule.getString(context(), "sharedPreferencesGeneral", "downloadLimitExceededUrls"));
    }

    @Test
    public void refreshDownloadsTheAccountsUrlsNotYetStoredOneByOne() throws Exception {
        PluginBackend account = new PluginBackend();
        try {
            String stored = server.baseUrl() + "/t/1";
            String limited = server.baseUrl() + "/t/2";
            // The account answers with four URLs: t/1 is already stored as PS-1's download URL,
            // t/2 is listed as over the download limit, and only t/3 and t/4 are new.
            account.answer("/account/tickets", 200, ("{\"ticketUrls\":[\"" + stored + "\",\"" + limited + "\",\""
                    + server.baseUrl() + "/t/3\",\"" + server.baseUrl() + "/t/4\"]}").getBytes());
            storeSettings(account.baseUrl() + "/account/tickets");
            storeTicket("PS-1", "Day pass", new Date(now - DAY), new Date(now + DAY), stored);
            SharedPreferencesModule.putString(context(), "sharedPreferencesGeneral", "downloadLimitExceededUrls", "[\"" + limited + "\"]");
            TicketWalletFragment wallet = openWallet();
            call(wallet, "showWallet");

            // not signed in: no request, and the spinner closes again
            wallet.getView().findViewById(R.id.frameLayoutRefresh).performClick();
            idle();
            // Without a sign-in the only dialog is the progress dialog, which is closed again, and
            // no AlertDialog is shown.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(0, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count());

            AccountSignIn.signIn(context(), "account-token");
            wallet.getView().findViewById(R.id.frameLayoutRefresh).performClick();
            // Two AlertDialogs appear, one for t/3 and one for t/4, and each of them comes from
            // the token check; waitFor polls until both are shown.
            waitFor(() -> ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count() == 2);

            // t/3 and t/4, each refused by the token check in its turn
            assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count());
            // Nothing new is stored, so only PS-1's file remains.
            assertEquals(1, InternalStorageModule.listFiles(context(), "ticketWallet").length);
        } finally {
            // Stopped in finally, so the account backend is shut down even when an assertion
            // fails.
            account.stop();
        }
    }

    @Test
    public void aTicketIsActivatedAndDeactivatedOneAtATime() throws Exception {
        storeSettings("https://localhost:1/none");
        storeTicket("PS-1", "Day pass", new Date(now - DAY), new Date(now + DAY), null);
        storeTicket("PS-2", "Season pass", new Date(now - DAY), new Date(now + DAY), null);
        Application app = (Application) context();
        // Grants the Bluetooth permissions, turns on both location providers and enables the
        // Bluetooth adapter, so that none of them is missing when the switch asks to activate a
        // ticket.
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_ADVERTISE");
        android.location.LocationManager location = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        shadowOf(((android.bluetooth.BluetoothManager) app.getSystemService(android.content.Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        TicketWalletFragment wallet = openWallet();
        call(wallet, "showWallet");
        SwitchCompat season = card(wallet, 0).findViewById(R.id.switchTicketState);

        // The switch is held pressed while its state changes, as a tap would do; card 0 is PS-2,
        // the newer ticket.
        season.setPressed(true);
        season.setChecked(true);
        season.setPressed(false);
        waitFor(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog);
        // Turning the switch on starts the flow, and the token check refuses it with a dialog.
        assertEquals(context().getString(com.fenbevio.iskilibrary.R.string.newStatusMessageReceivedStatusCode, "INVALID_MIBEFEN_TOKEN"), lastDialogMessage());

        // behind the check: the flow that startMibeFen starts reaches RUNNING
        MibeFenManager.instance.setState(MibeFenState.RUNNING);
        idle();
        // Once the state is RUNNING, PS-2 is recorded as the active ticket and its switch stays
        // on.
        assertEquals("PS-2", SharedPreferencesModule.getString(app, "sharedPreferencesGeneral", "activeMibeFenTicket"));
        assertTrue(season.isChecked());

        SwitchCompat day = card(wallet, 1).findViewById(R.id.switchTicketState);
        day.setPressed(true);
        day.setChecked(true);
        // While PS-2 is active, turning on PS-1 is refused with a dialog asking to deactivate the
        // other ticket first.
        assertEquals(context().getString(com.fenbevio.iskilibrary.R.string.anotherTicketIsActivePleaseDeactivateThisTicketBeforeActivatingAnotherOne), lastDialogMessage());

        season.setPressed(true);
        // Turning PS-2 off clears the active ticket setting, sets the plugin state to OFF and
        // shows card 0 as inactive.
        season.setChecked(false);
        idle();
        assertNull(SharedPreferencesModule.getString(app, "sharedPreferencesGeneral", "activeMibeFenTicket"));
        assertEquals(MibeFenState.OFF, com.evberel.mibefen_plugin.MibeFenPlugin.getMibeFenState());
        assertEquals(context().getString(com.fenbevio.iskilibrary.R.string.inactive), text(card(wallet, 0), R.id.textViewTicketState));
    }

    @Test
    public void aTapWhileTheFlowRunsWithNoActiveTicketStoredShowsTheDialog() throws Exception {
        storeSettings("https://localhost:1/none");
        storeTicket("PS-1", "Day pass", new Date(now - DAY), new Date(now + DAY), null);
        // The plugin is RUNNING but no active ticket is stored; a tap on a switch is still refused
        // with the same dialog.
        MibeFenManager.instance.setState(MibeFenState.RUNNING);
        TicketWalletFragment wallet = openWallet();
        call(wallet, "showWallet");
        SwitchCompat day = card(wallet, 0).findViewById(R.id.switchTicketState);
        day.setPressed(true);
        day.setChecked(true);
        assertEquals(context().getString(com.fenbevio.iskilibrary.R.string.anotherTicketIsActivePleaseDeactivateThisTicketBeforeActivatingAnotherOne), lastDialogMessage());
    }

    @Test
    public void eachHandledErrorShowsItsDialog() throws Exception {
        storeSettings("https://localhost:1/none");
        storeTicket("PS-1", "Day pass", new Date(now - DAY), new Date(now + DAY), null);
        TicketWalletFragment wallet = openWallet();
        call(wallet, "showWallet");
        // Each row pairs an error's ordinal with the string its dialog should show; the loop turns
        // the ordinal back into the error through values().
        int[][] shown = {
                {MibeFenError.TICKET_CHECK_ERROR_DOUBLE_USAGE.ordinal(), com.fenbevio.iskilibrary.R.string.doubleUsageWasDetected},
                {MibeFenError.TICKET_CHECK_ERROR_EXPIRED.ordinal(), com.fenbevio.iskilibrary.R.string.yourTicketHasAlreadyExpired},
                {MibeFenError.TICKET_INVALID.ordinal(), com.fenbevio.iskilibrary.R.string.yourTicketIsInvalid},
        };
        for (int[] error : shown) {
            wallet.onErrorUpdate(MibeFenError.values()[error[0]]);
            assertEquals(context().getString(error[1]), lastDialogMessage());
        }
        ShadowDialog.reset();
        // These two errors show no dialog, which the null check proves because the recorded
        // dialogs were reset just before.
        wallet.onErrorUpdate(MibeFenError.BLUETOOTH_NOT_ACTIVE);
        wallet.onErrorUpdate(MibeFenError.UNKNOWN_DEVICE);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aTicketValidFromTomorrowGetsAReminderThatOpensTheWallet() throws Exception {
        storeSettings("https://localhost:1/none");
        TicketWalletFragment wallet = openWallet();
        call(wallet, "showWallet");
        // The pass becomes valid two days from now, which sets up the reminder alarm when the
        // ticket is shown.
        Date from = new Date(now + 2 * DAY);
        String url = server.serveTicket("/t/9", new TicketServer.Pass("PS-9", "Day pass", "Adult", "Glemmtal", "5", "12",
                from, new Date(now + 3 * DAY), "B-9", null));
        ListItemTicket saved = (ListItemTicket) call(wallet, "storeTicket", new TicketService().loadTicket(url), url);

        call(wallet, "showSavedTicket", saved);

        AlarmManager alarms = (AlarmManager) context().getSystemService(android.content.Context.ALARM_SERVICE);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm is due one hour before validFrom after it is cut to whole seconds. For
        // example, a validFrom of 1_700_000_123_456 ms becomes 1_700_000_123_000, and minus
        // 3_600_000 gives 1_699_996_523_000.
        assertEquals(from.getTime() / 1000 * 1000 - 3600 * 1000, alarm.getTriggerAtMs());
        // Firing the alarm's PendingIntent posts notification 4, whose content intent opens
        // StartActivity with a startupBehavior that names the ticket wallet.
        alarm.operation.send();
        idle();
        Notification reminder = shadowOf((NotificationManager) context().getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(4);
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getStringExtra("startupBehavior").contains("ticketWallet"));
    }
}
