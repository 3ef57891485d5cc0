/*
 * Shows the stored tickets as a horizontal, snapping list. New tickets come from a QR scan, from a
 * "mibeFenTicketUrl" extra or from a server list of URLs, and MibeFenPlugin can switch one of them
 * active. Each ticket is saved as Gson JSON in the "ticketWallet" folder under its psnr, and the
 * active psnr is kept in shared preferences under "activeMibeFenTicket". Every import goes through
 * onActivityResult with REQUEST_CODE_BARCODE_SCANNER and a "displayValue" extra; an AsyncTask
 * downloads and stores the ticket, then showSavedTicket adds it to the list and takes the next URL
 * from ticketUrls. handleTicketStateClick checks location, Bluetooth permission and Bluetooth
 * state before it starts the plugin on a worker thread. Plugin callbacks are moved to the main
 * thread through handler, and the broadcast receiver and snackbar keep watching the requirements
 * while the service runs.
 */
package com.fenbevio.iskilibrary.ticketwallet;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.fenbevio.iskilibrary.R;
import com.fenbevio.iskilibrary.base.BaseApplication;
import com.fenbevio.iskilibrary.base.BaseFragment;
import com.fenbevio.iskilibrary.custom.view.ProgressDialogFragment;
import com.fenbevio.iskilibrary.dispatch.DispatchModule;
import com.fenbevio.iskilibrary.helper.DateModule;
import com.fenbevio.iskilibrary.helper.HelperModule;
import com.fenbevio.iskilibrary.model.Dispatch;
import com.fenbevio.iskilibrary.model.ItemMenu;
import com.fenbevio.iskilibrary.network.HttpModule;
import com.fenbevio.iskilibrary.network.HttpModuleListener;
import com.fenbevio.iskilibrary.start.model.TicketWalletScreen;
import com.fenbevio.iskilibrary.storage.InternalStorageModule;
import com.fenbevio.iskilibrary.storage.SharedPreferencesModule;
import com.fenbevio.iskilibrary.tickettutorial.ItemTicketTutorial;
import com.evberel.mibefen_plugin.MibeFenPlugin;
import com.evberel.mibefen_plugin.callback.ErrorUpdateCallback;
import com.evberel.mibefen_plugin.callback.EventUpdateCallback;
import com.evberel.mibefen_plugin.callback.StateUpdateCallback;
import com.evberel.mibefen_plugin.enums.MibeFenError;
import com.evberel.mibefen_plugin.enums.MibeFenEvent;
import com.evberel.mibefen_plugin.enums.MibeFenState;
import com.evberel.mibefen_plugin.object.MibeFenTicket;

import fenbevio.saalbachhinterglemm.databinding.FragmentTicketWalletBinding;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts both as the adapter's click listener and as the plugin's error, event and state callback;
 * showWallet registers it with the plugin and onDestroy removes it again.
 */
public class TicketWalletFragment extends BaseFragment implements OnClickListener, ErrorUpdateCallback, EventUpdateCallback, StateUpdateCallback {
    /**
     * Internal-storage folder holding one JSON file per ticket, named by its psnr; showTickets,
     * isTicketAlreadySaved and filterAlreadySavedUrls all read this folder.
     */
    private static final String FOLDER_NAME = "ticketWallet";
    /**
     * Used for the enable-Bluetooth request started from handleTicketStateClick; a RESULT_OK
     * answer retries the activation with the pending ticket and switch.
     */
    private static final int REQUEST_CODE_BLUETOOTH = 1;
    /**
     * Result of TicketListActivity; only an answer carrying "ticketDeleted" makes this fragment
     * reload its list.
     */
    private static final int REQUEST_CODE_TICKET_LIST = 2;
    /**
     * Passed by areAllRequirementsMet while a ticket is already running; onActivityResult has no
     * branch for this code, so the answer only turns Bluetooth on.
     */
    private static final int REQUEST_CODE_BLUETOOTH_DURING_TICKET_IS_ACTIVE = 3;
    /**
     * Besides real scans, every import path (intent extra, server list and the next queued URL)
     * re-enters onActivityResult with this code and a "displayValue" extra.
     */
    private static final int REQUEST_CODE_BARCODE_SCANNER = 4;
    private FragmentTicketWalletBinding fragmentTicketWalletBinding;
    private ListAdapter listAdapter;
    private TicketWalletScreen ticketWalletScreen;
    /**
     * Backs listAdapter; showTickets replaces it with a fresh list, and showTicketInList inserts
     * at index 0, so the newest import comes first.
     */
    private List<ListItemTicket> tickets;
    private TicketActivation ticketActivation;
    private ProgressDialogFragment progressDialogFragment;
    /**
     * True while tickets come from requestTicketUrls and false after the add button is tapped; it
     * decides whether the download-limit dialog is shown and whether an imported ticket may
     * activate automatically.
     */
    private boolean automaticTicketImport;
    /**
     * This flag and the next one collect messages before the RUNNING state arrives; onStateUpdate
     * shows them as one dialog and then clears both.
     */
    private boolean showTicketIsValidInTheFutureMessage;
    private boolean showInsufficientBatteryMessage;
    /**
     * The ticket and its switch waiting for activation; they are kept so that retries after a
     * permission, Bluetooth, location or battery prompt can call handleTicketStateClick again.
     */
    private MibeFenTicket mibeFenTicketThatShouldBeSetActive;
    private View viewThatShouldBeSetActive;
    /**
     * Created with the looper of the thread that constructs the fragment; the callbacks post to it
     * so that views and dialogs are touched from that thread.
     */
    private Handler handler = new Handler();
    private Snackbar snackbar;
    private BluetoothLocationBroadcastReceiver bluetoothLocationBroadcastReceiver;
    /**
     * Records which settings screen the user was sent to; onResume clears it and retries the
     * pending activation if that requirement now holds.
     */
    private Check activeCheck;
    /**
     * Queue of download URLs from the server, taken from the front one import at a time by
     * requestTicketUrls and showSavedTicket.
     */
    private List<String> ticketUrls;
    /**
     * Set when the snackbar's adjust action is tapped; while it stays true, each later check shows
     * the dialog for the next unmet requirement, until all requirements hold.
     */
    private boolean snackbarAdjustButtonClicked;
    private boolean listenersRegistered;
    /**
     * Set by saveTicket only for the last URL of an automatic import and null otherwise;
     * onErrorUpdate records it when the download limit is exceeded.
     */
    private String currentTicketUrl;
    /**
     * psnr passed by the launching intent; showTickets uses it to find the list index it stores in
     * scrollPosition.
     */
    private String psnr;
    private int scrollPosition;
    /**
     * Set in onCreate when a psnr extra is present, and cleared in showWallet after the first
     * scroll to a non-empty list.
     */
    private boolean scrollToTicket;

    @Override
    public void onErrorUpdate(MibeFenError mibeFenError) {
        // startMibeFen runs on a worker thread and reports from there; dialogs need the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Re-posts the same error and returns, so the dialogs below are only built on the main
            // thread.
            handler.post(() -> onErrorUpdate(mibeFenError));
            return;
        }
        // Remembers the battery check so that onResume retries the pending activation once battery
        // optimization is ignored.
        if (mibeFenError.name().compareToIgnoreCase(MibeFenError.BATTERY_OPTIMIZATION_ACTIVE.name()) == 0) {
            activeCheck = Check.BATTERY_OPTIMIZATION;
            showBatteryOptimizationMessage();
        }
        else if (mibeFenError.name().compareToIgnoreCase(MibeFenError.LOCATION_PERMISSION_MISSING.name()) == 0) {
            showLocationPermissionMessage();
        }
        else if (mibeFenError.name().compareToIgnoreCase(MibeFenError.BLUETOOTH_NOT_ACTIVE.name()) == 0 || mibeFenError.name().compareToIgnoreCase(MibeFenError.LOCATION_SERVICES_DISABLED.name()) == 0) {
            // do nothing
        }
        else if (mibeFenError == MibeFenError.TICKET_TRANSMISSION_ERROR) {
            // do nothing
        }
        else if (mibeFenError == MibeFenError.INSUFFICIENT_BATTERY) {
            // No dialog yet; onStateUpdate shows the low-battery notice once the state reaches
            // RUNNING.
            showInsufficientBatteryMessage = true;
        }
        else if (mibeFenError == MibeFenError.UNKNOWN_DEVICE) {
            // do nothing
        }
        else if (mibeFenError == MibeFenError.TICKET_CHECK_ERROR_DOUBLE_USAGE) {
            // double usage error
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.pleaseNote)
                    .setMessage(R.string.doubleUsageWasDetected)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
        }
        else if (mibeFenError == MibeFenError.TICKET_CHECK_ERROR_EXPIRED) {
            // expired error
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.pleaseNote)
                    .setMessage(R.string.yourTicketHasAlreadyExpired)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
        }
        else if (mibeFenError == MibeFenError.TICKET_INVALID) {
            // ticket invalid
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.pleaseNote)
                    .setMessage(R.string.yourTicketIsInvalid)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
        }
        else if (mibeFenError == MibeFenError.TICKET_DOWNLOAD_LIMIT_EXCEEDED) {
            // During a server import the chain goes on silently; only a manual import shows the
            // status name to the user.
            if (!automaticTicketImport) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.pleaseNote)
                        .setMessage(getString(R.string.newStatusMessageReceivedStatusCode, mibeFenError.name()))
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();
            }
            // saveDownloadLimitExceededUrl ignores null, so only a non-null currentTicketUrl is
            // recorded, and filterAlreadySavedUrls then drops that URL from later server lists.
            saveDownloadLimitExceededUrl(currentTicketUrl);
        }
        else if (mibeFenError != MibeFenError.UNKNOWN_DEVICE) {
            // Any error not handled above shows its enum name in a generic status dialog.
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.pleaseNote)
                    .setMessage(getString(R.string.newStatusMessageReceivedStatusCode, mibeFenError.name()))
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
        }
    }

    @Override
    public void onStateUpdate(MibeFenState mibeFenState) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Same hand-over to the main thread as in onErrorUpdate, since the plugin can report
            // from its worker thread.
            handler.post(() -> onStateUpdate(mibeFenState));
            return;
        }
        Log.d("log", "onStateUpdate() mibeFenState = " + mibeFenState.name());

        // RUNNING and RUNNING_WITH_ISSUES both count as a successful start of the pending ticket.
        if (mibeFenState.name().compareToIgnoreCase(MibeFenState.RUNNING.name()) == 0 || mibeFenState.name().compareToIgnoreCase(MibeFenState.RUNNING_WITH_ISSUES.name()) == 0) {
            // Only handleTicketStateClick sets the pending ticket; its psnr is stored only when it
            // differs from the stored one, so a repeated RUNNING update does not write or redraw
            // again.
            if (mibeFenTicketThatShouldBeSetActive != null) {
                String psnr = SharedPreferencesModule.getString(context, "sharedPreferencesGeneral", "activeMibeFenTicket");
                if (psnr == null || psnr.compareToIgnoreCase(mibeFenTicketThatShouldBeSetActive.getPsnr()) != 0) {
                    storeActiveTicketAndUpdateView(mibeFenTicketThatShouldBeSetActive.getPsnr(), viewThatShouldBeSetActive);
                }
            }
            // Closes the progress dialog that handleTicketStateClick opened before starting the
            // plugin.
            hideProgressDialog();

            // The runnables read mibeFenTicketThatShouldBeSetActive when they run, not when
            // they are posted. The flags are cleared right after posting, so each message shows
            // once per start. showTicketIsValidInTheFutureMessage is only set after the pending
            // ticket has been assigned.
            if (showTicketIsValidInTheFutureMessage && showInsufficientBatteryMessage) {
                // Both flags give one combined dialog; for example, a ticket valid from 18:00
                // today, started at 09:00 with a low battery, shows the battery text and the start
                // time together.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showBoth(mibeFenTicketThatShouldBeSetActive.getValidFrom());
                    }
                });
            }
            else if (showTicketIsValidInTheFutureMessage) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showTicketIsValidInTheFutureMessage(mibeFenTicketThatShouldBeSetActive.getValidFrom());
                    }
                });
            }
            else if (showInsufficientBatteryMessage) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showInsufficientBatteryMessage();
                    }
                });
            }
            showTicketIsValidInTheFutureMessage = false;
            showInsufficientBatteryMessage = false;
        }
        else if (mibeFenState.name().compareToIgnoreCase(MibeFenState.PREPARING.name()) == 0) {
            // do nothing
        }
        else if (mibeFenState.name().compareToIgnoreCase(MibeFenState.OFF.name()) == 0) {
            // OFF also closes the dialog and drops the pending flags, so they cannot appear after
            // a later start.
            hideProgressDialog();

            showTicketIsValidInTheFutureMessage = false;
            showInsufficientBatteryMessage = false;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment; onResume registers it and onPause unregisters it.
        bluetoothLocationBroadcastReceiver = new BluetoothLocationBroadcastReceiver();
        // Assigns the psnr field as a side effect; showTickets later turns it into scrollPosition.
        if (extras != null && ((psnr = extras.getString("psnr")) != null)) {
            scrollToTicket = true;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
        // The binding is inflated only once and then reused, so a recreated view keeps its
        // listeners and adapter.
        if (fragmentTicketWalletBinding == null) {
            fragmentTicketWalletBinding = DataBindingUtil.inflate(layoutInflater, fenbevio.saalbachhinterglemm.R.layout.fragment_ticket_wallet, viewGroup, false);

            BaseApplication baseApplication = (BaseApplication) getActivity().getApplication();
            // The loading overlay is styled from application values and stays visible until
            // showWallet or onPrepared hides it.
            HelperModule.styleLoadingView(fragmentTicketWalletBinding.frameLayoutLoading, baseApplication.getIconLoading(), baseApplication.getBackgroundColorLoading(), baseApplication.getIconLoadingWidth(), baseApplication.getIconLoadingHeight());
        }
        return fragmentTicketWalletBinding.getRoot();
    }

    @Override
    public void onPrepared() {
        // check if device supports this function
        if (!MibeFenPlugin.isPhoneSupported()) {
            // An unsupported phone sees only the error layout; no listeners are registered and no
            // tickets are loaded.
            fragmentTicketWalletBinding.frameLayoutError.setVisibility(View.VISIBLE);
            fragmentTicketWalletBinding.frameLayoutLoading.setVisibility(View.GONE);
            return;
        }
        showWallet();
    }

    /**
     * The wallet of a supported phone.
     */
    private void showWallet() {
        // Screen configuration from internal storage; the rest of the method assumes it parses
        // into a screen that has a dispatch.
        String content = InternalStorageModule.openFile(context, "ticketWalletScreen", "ticketWalletScreen");
        Gson gson = new Gson();
        ticketWalletScreen = gson.fromJson(content, TicketWalletScreen.class);

        // Removing first keeps this fragment as the single registered listener set, even when
        // showWallet runs again.
        MibeFenPlugin.removeListeners();
        MibeFenPlugin.registerListeners(this, this, this);
        // Tells onDestroy that there are listeners to remove.
        listenersRegistered = true;

        fragmentTicketWalletBinding.imageButtonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A manual import clears the flag, so a download-limit error shows its dialog and
                // the new ticket may be activated automatically.
                automaticTicketImport = false;
                checkIfCameraPermissionIsGranted();
            }
        });

        fragmentTicketWalletBinding.frameLayoutRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestTicketUrls();
            }
        });

        // Labels are copied in list order, so the dialog's which index maps straight back into
        // itemMenuList.
        List<ItemMenu> itemMenuList = ticketWalletScreen.getDispatch().getMenuItems();
        if (itemMenuList != null) {
            String[] menuItems = new String[itemMenuList.size()];
            for (int i = 0; i < itemMenuList.size(); i++) {
                menuItems[i] = itemMenuList.get(i).getText();
            }
            fragmentTicketWalletBinding.imageButtonMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(getActivity())
                            .setItems(menuItems, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Dispatch dispatch = itemMenuList.get(which).getDispatch();
                                    if (dispatch != null) {
                                        // "ticketList" opens TicketListActivity for a result so
                                        // that a deletion reloads this list; other types go
                                        // through DispatchModule, and a null intent is ignored.
                                        if (dispatch.getType().compareToIgnoreCase("ticketList") == 0) {
                                            Intent intent = new Intent(context, TicketListActivity.class);
                                            intent.putExtra("font", ticketWalletScreen.getDispatch().getFont());
                                            startActivityForResult(intent, REQUEST_CODE_TICKET_LIST);
                                        }
                                        else {
                                            Intent intent = DispatchModule.getInstance(context).getIntent(dispatch, null);
                                            if (intent != null) {
                                                startActivity(intent);
                                            }
                                        }
                                    }
                                }
                            })
                            .create()
                            .show();
                }
            });

            // The more button is only shown when the dispatch provides menu items.
            fragmentTicketWalletBinding.imageButtonMore.setVisibility(View.VISIBLE);
        }

        // false on this first build, so the snap helper is attached.
        showTickets(false);

        // While the service runs, the snackbar reflects whether every requirement holds; false
        // means no dialogs are shown here.
        if (isMibeFenServiceActive()) {
            if (areAllRequirementsMet(false)) {
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                }
            }
            else {
                if (snackbar == null) {
                    showSnackbar();
                }
                else {
                    snackbar.show();
                }
            }
        }

        // scrollPosition stays 0 when no stored ticket matched the psnr extra; the flag is only
        // cleared once there is a ticket to scroll to.
        if (scrollToTicket) {
            if (tickets != null && tickets.size() > 0) {
                scrollToTicket = false;
                fragmentTicketWalletBinding.recyclerView.getLayoutManager().scrollToPosition(scrollPosition);
            }
        }

        fragmentTicketWalletBinding.frameLayoutLoading.setVisibility(View.GONE);

        // A ticket URL passed in the extras is imported as if it had been scanned; otherwise an
        // empty wallet triggers a server reload.
        if (extras.getString("mibeFenTicketUrl") != null) {
            // store ticket in ticket wallet
            Intent intent = new Intent();
            intent.putExtra("displayValue", extras.getString("mibeFenTicketUrl"));
            onActivityResult(REQUEST_CODE_BARCODE_SCANNER, Activity.RESULT_OK, intent);
        }
        else if (tickets == null || tickets.size() == 0) {
            // invoke automatic ticket wallet reload
            requestTicketUrls();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // register broadcast receiver to get the events when bluetooth or location services get switched on or off
        IntentFilter intentFilter = new IntentFilter();
        // These action strings match LocationManager.PROVIDERS_CHANGED_ACTION and
        // BluetoothAdapter.ACTION_STATE_CHANGED.
        intentFilter.addAction("android.location.PROVIDERS_CHANGED");
        intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        getActivity().registerReceiver(bluetoothLocationBroadcastReceiver, intentFilter);

        // Same logic as BluetoothLocationBroadcastReceiver, run again because settings may have
        // changed while the fragment was paused.
        if (isMibeFenServiceActive()) {

            if (areAllRequirementsMet(false)) {
                // With all requirements met, the adjust mode ends, so later checks show no
                // dialogs.
                snackbarAdjustButtonClicked = false;
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                }
            }
            else {
                if (snackbar == null) {
                    showSnackbar();
                }
                else {
                    snackbar.show();
                }


                // After the adjust action, returning from a settings screen shows the dialog for
                // the next unmet requirement.
                if(snackbarAdjustButtonClicked) {
                    areAllRequirementsMet(true);
                }
            }
        }
        else {
            // When the service has stopped but the indefinite snackbar is still shown, the
            // activity is finished and started again to clear it.
            if (snackbar != null && snackbar.isShown()) {
                Intent intent = new Intent(context, TicketWalletActivity.class);
                getActivity().finish();
                startActivity(intent);
            }
        }

        // Cleared before the check, so a requirement that still fails does not retry on every
        // resume.
        if (activeCheck != null) {
            if (activeCheck == Check.LOCATION_SERVICE) {
                activeCheck = null;
                if (isLocationEnabled()) {
                    handleTicketStateClick(viewThatShouldBeSetActive, mibeFenTicketThatShouldBeSetActive);
                }
            }
            else if (activeCheck == Check.BATTERY_OPTIMIZATION) {
                activeCheck = null;
                if (isBatteryOptimizationIgnored()) {
                    handleTicketStateClick(viewThatShouldBeSetActive, mibeFenTicketThatShouldBeSetActive);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registerReceiver call in onResume.
        getActivity().unregisterReceiver(bluetoothLocationBroadcastReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is left to the superclass.
        if (requestCode != 0) {
            // The ZXing helper returns null for request codes that are not its own; a cancelled
            // scan has null contents and ends here.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                if (result.getContents() == null) {
                    return;
                }
                requestCode = REQUEST_CODE_BARCODE_SCANNER;
                resultCode = Activity.RESULT_OK;
                // The scan contents are copied into "displayValue" on the scanner's intent, so the
                // branch below reads scans and internal imports the same way.
                data.putExtra("displayValue", result.getContents());
            }

            if (requestCode == REQUEST_CODE_BARCODE_SCANNER && resultCode == Activity.RESULT_OK) {
                final String currentTicketUrl = data.getStringExtra("displayValue");
                if (currentTicketUrl != null) {
                    // The download and file write run on the pool thread; onPreExecute and
                    // onPostExecute run on the main thread around them.
                    new AsyncTask<Void, Void, ListItemTicket>() {
                        @Override
                        protected void onPreExecute() {
                            showProgressDialog();
                        }

                        @Override
                        protected ListItemTicket doInBackground(Void... voids) {
                            // null means nothing was downloaded or the psnr was already saved;
                            // showSavedTicket still moves on to the next queued URL.
                            ListItemTicket listItemTicket = saveTicket(currentTicketUrl);
                            if (listItemTicket == null) {
                                return null;
                            }
                            else {
                                return listItemTicket;
                            }
                        }

                        @Override
                        protected void onPostExecute(ListItemTicket listItemTicket) {
                            showSavedTicket(listItemTicket);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
            else if (requestCode == REQUEST_CODE_TICKET_LIST && resultCode == Activity.RESULT_OK) {
                // Only a deletion reloads; setResult also makes the launching activity reload.
                if (data.getBooleanExtra("ticketDeleted", false)) {
                    setResult();

                    // The overlay wraps a synchronous reload; true skips attaching a second snap
                    // helper.
                    fragmentTicketWalletBinding.frameLayoutLoading.setVisibility(View.VISIBLE);
                    showTickets(true);
                    fragmentTicketWalletBinding.frameLayoutLoading.setVisibility(View.GONE);
                }
            }
            else if (requestCode == REQUEST_CODE_BLUETOOTH && resultCode == Activity.RESULT_OK) {
                // Bluetooth was switched on, so the pending activation is tried again.
                handleTicketStateClick(viewThatShouldBeSetActive, mibeFenTicketThatShouldBeSetActive);
            }
            else {
                // do nothing
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows a ticket that an import saved (null when nothing was saved), sets its reminder, and
     * goes on with the next URL of an automatic import.
     */
    private void showSavedTicket(ListItemTicket listItemTicket) {
        // null only skips the list update; the queue is still advanced below.
        if (listItemTicket != null) {
            showTicketInList(listItemTicket);
        }

        // A ticket flagged for automatic activation gets no reminder, and the progress dialog is
        // not hidden here.
        if (listItemTicket != null && listItemTicket.getActivateAutomatically()) {
            // ticket is activated automatically
        }
        else {
            if (listItemTicket != null && isTicketValidTomorrowOrLater(listItemTicket.getMibeFenTicket())) {
                // create and set alarm for 1 hour before ticket becomes active
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(context, AlarmReceiver.class);
                intent.putExtra("ticketNumber", listItemTicket.getMibeFenTicket().getPsnr());
                // The stored counter is raised and saved back, so each reminder has its own
                // PendingIntent; with FLAG_UPDATE_CURRENT a shared code would replace an earlier
                // ticket's alarm. For example, 5 becomes 6.
                int requestCode = SharedPreferencesModule.getInt(context, "sharedPreferencesGeneral", "reminderRequestCode");
                requestCode++;
                SharedPreferencesModule.putInt(context, "sharedPreferencesGeneral", "reminderRequestCode", requestCode);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // Fires one hour before the start; a ticket valid from 08:00 tomorrow wakes the
                // device at 07:00 tomorrow.
                alarmManager.set(AlarmManager.RTC_WAKEUP, listItemTicket.getMibeFenTicket().getValidFrom().getTime() - DateUtils.HOUR_IN_MILLIS, pendingIntent);
            }

            // The dialog is hidden only when no more URLs are queued.
            if (ticketUrls == null || ticketUrls.size() == 0) {
                hideProgressDialog();
            }
        }

        // The next URL re-enters onActivityResult, and the chain goes on until ticketUrls is
        // empty.
        if (ticketUrls != null && ticketUrls.size() != 0) {
            String currentTicketUrl = ticketUrls.get(0);
            ticketUrls.remove(0);
            Intent intent = new Intent();
            intent.putExtra("displayValue", currentTicketUrl);
            onActivityResult(REQUEST_CODE_BARCODE_SCANNER, Activity.RESULT_OK, intent);
        }
    }

    /**
     * Tells the launching activity, through the "reload" extra, that the ticket set changed.
     */
    private void setResult() {
        Intent intent = new Intent();
        intent.putExtra("reload", true);
        getActivity().setResult(Activity.RESULT_OK, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 11 is the location request and 12 the Bluetooth request made in this class; only the
        // first grant result is checked, which for 12 is BLUETOOTH_ADVERTISE.
        if (requestCode == 12 || requestCode == 11) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // if the bluetooth or location permission got granted try again
                handleTicketStateClick(viewThatShouldBeSetActive, mibeFenTicketThatShouldBeSetActive);
            }
        }
        else if (requestCode == 14) {
            // 14 is the camera request from requestCameraPermission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openScanner();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Listeners are only removed when showWallet registered them.
        if (listenersRegistered) {
            MibeFenPlugin.removeListeners();
        }
    }

    /**
     * READ TICKETS FROM STORAGE SORTED BY LAST MODIFICATION
     */

    private void showTickets(boolean reload) {
        // The adapter shows tickets in the order this call returns the file names.
        String[] fileNames = InternalStorageModule.listFilesByLastModified(context, FOLDER_NAME);

        // A new list on every call; listAdapter is rebuilt below on the same list that
        // showTicketInList later changes.
        tickets = new ArrayList<>();

        if (fileNames != null) {
            for (int i = 0; i < fileNames.length; i++) {

                try {

                    String jsonString = InternalStorageModule.openFile(context, FOLDER_NAME, fileNames[i]);
                    Gson gson = new Gson();
                    Ticket ticket = gson.fromJson(jsonString, Ticket.class);

                    // storeTicket saved the icon as Base64 PNG, so it is decoded back into a
                    // Bitmap here.
                    byte[] iconBytes = Base64.decode(ticket.getIcon(), Base64.DEFAULT);
                    Bitmap iconBitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);

                    // build receives the barcode and company ids; a null result means the ticket
                    // is skipped.
                    MibeFenTicket mibeFenTicket = new MibeFenTicket.Builder()
                            .validFrom(ticket.getValidFrom())
                            .psnr(ticket.getPsnr())
                            .validTo(ticket.getValidTo())
                            .icon(iconBitmap)
                            .consumerCategoryName(ticket.getConsumerCategoryName())
                            .productName(ticket.getProductName())
                            .validAreaId(ticket.getValidAreaId())
                            .validAreaName(ticket.getValidAreaName())
                            .build(ticket.getBarcode(), ticket.getValidInCompanyIds());

                    if (mibeFenTicket != null) {

                        // The matching ticket is appended next, so its index equals the current
                        // size; if it is the third ticket kept, scrollPosition becomes 2.
                        if (psnr != null) {
                            if (mibeFenTicket.getPsnr().compareToIgnoreCase(psnr) == 0) {
                                scrollPosition = tickets.size();
                            }
                        }

                        String ticketTransfer = MibeFenPlugin.getTicketTransferInfo(mibeFenTicket);

                        ListItemTicket listItemTicket = new ListItemTicket(mibeFenTicket, null, ticketTransfer);
                        tickets.add(listItemTicket);
                    }
                }
                catch (JsonSyntaxException e) {
                    // The unreadable file is deleted so later loads do not hit it again.
                    e.printStackTrace();

                    // delete corrupted file
                    InternalStorageModule.delete(context, FOLDER_NAME + "/" + fileNames[i]);
                }
                catch (NullPointerException | IllegalArgumentException e) {
                    // An empty file, a missing icon or an icon that is not Base64 only skips the
                    // ticket.
                    e.printStackTrace();
                }
            }
        }

        // The active psnr is dropped when the service no longer runs, so no ticket is shown as
        // active without a running service.
        String psnr = SharedPreferencesModule.getString(context, "sharedPreferencesGeneral", "activeMibeFenTicket");
        if (psnr != null) {
            // if there is a ticket that should be active but the SDK is not in running state correct that
            if (!isMibeFenServiceActive()) {
                psnr = null;
                SharedPreferencesModule.removeKey(context, "sharedPreferencesGeneral", "activeMibeFenTicket");
            }
        }

        // The adapter receives the active psnr to mark that ticket's switch.
        listAdapter = new ListAdapter(tickets, this, psnr, resources, ticketWalletScreen.getDispatch().getFont(), context);
        fragmentTicketWalletBinding.recyclerView.setHasFixedSize(true);
        // initialize with horizontal linear layout manager
        fragmentTicketWalletBinding.recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        // Attaching a LinearSnapHelper to a RecyclerView that already has one throws
        // IllegalStateException, so reloads skip this step.
        if (!reload) {
            // add snap to center
            SnapHelper snapHelper = new LinearSnapHelper();
            snapHelper.attachToRecyclerView(fragmentTicketWalletBinding.recyclerView);
        }
        fragmentTicketWalletBinding.recyclerView.setAdapter(listAdapter);
        // The indicator is attached after the adapter so it can read the item count.
        fragmentTicketWalletBinding.indicator.attachToRecyclerView(fragmentTicketWalletBinding.recyclerView);

        // An empty list shows the tutorial and hides the refresh button; otherwise refresh is
        // shown.
        if (tickets.size() == 0) {
            // if no ticket is listed show tutorial explaining how to import a ticket
            ItemTicketTutorial noTicketConfiguration = ticketWalletScreen.getDispatch().getNoTicketConfiguration();

            fragmentTicketWalletBinding.noTicketConfiguration.setItem(noTicketConfiguration);

            // hide check button for no ticket tutorial
            fragmentTicketWalletBinding.noTicketConfiguration.getRoot().findViewById(R.id.frameLayoutCheck).setVisibility(View.GONE);

            // show no ticket tutorial
            fragmentTicketWalletBinding.noTicketConfiguration.getRoot().setVisibility(View.VISIBLE);
            fragmentTicketWalletBinding.frameLayoutRefresh.setVisibility(View.GONE);
        }
        else {
            fragmentTicketWalletBinding.frameLayoutRefresh.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the AsyncTask thread; the field keeps the URL only for the last URL of an automatic
     * import (queue already empty) and is null for every other import.
     */
    private ListItemTicket saveTicket(String currentTicketUrl) {
        if (automaticTicketImport && ticketUrls != null && ticketUrls.size() == 0) {
            this.currentTicketUrl = currentTicketUrl;
        }
        else {
            this.currentTicketUrl = null;
        }
        // downloadTicket blocks until it finishes; an empty Optional means nothing is stored, and
        // any error arrives through onErrorUpdate.
        return storeTicket(MibeFenPlugin.downloadTicket(currentTicketUrl), currentTicketUrl);
    }

    /**
     * Saves a downloaded ticket under its psnr, unless one is saved there already.
     */
    private ListItemTicket storeTicket(Optional<MibeFenTicket> optionalMibeFenTicket, String currentTicketUrl) {
        if (optionalMibeFenTicket.isPresent()) {
            MibeFenTicket mibeFenTicket = optionalMibeFenTicket.get();

            // A duplicate psnr returns null without writing; isTicketAlreadySaved may still add
            // the download URL to the saved file.
            if (isTicketAlreadySaved(mibeFenTicket.getPsnr(), currentTicketUrl)) {
                return null;
            }

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // PNG is lossless and ignores the quality value; the bytes are Base64 encoded so they
            // fit in the JSON.
            mibeFenTicket.getIcon().compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] iconBytes = byteArrayOutputStream.toByteArray();
            String icon = Base64.encodeToString(iconBytes, Base64.DEFAULT);

            Ticket ticket = new Ticket();
            ticket.setValidFrom(mibeFenTicket.getValidFrom());
            ticket.setPsnr(mibeFenTicket.getPsnr());
            ticket.setValidTo(mibeFenTicket.getValidTo());
            ticket.setIcon(icon);
            ticket.setBarcode(mibeFenTicket.getBarcode());
            ticket.setConsumerCategoryName(mibeFenTicket.getConsumerCategoryName());
            ticket.setDownloadedTimestamp(mibeFenTicket.getDownloadedTimestamp());

            ticket.setProductName(mibeFenTicket.getProductName());
            ticket.setValidAreaId(mibeFenTicket.getValidAreaId());
            ticket.setValidAreaName(mibeFenTicket.getValidAreaName());
            ticket.setValidInCompanies(mibeFenTicket.getValidInCompanies());
            ticket.setValidInCompanyIds(mibeFenTicket.getValidInCompanyIds());

            // The download URL is kept so filterAlreadySavedUrls can drop it from later server
            // lists.
            ticket.setDownloadUrl(currentTicketUrl);

            Gson gson = new Gson();
            // One file per psnr; the duplicate check above means an existing file is not
            // overwritten.
            InternalStorageModule.saveFile(context, FOLDER_NAME, mibeFenTicket.getPsnr(), gson.toJson(ticket));

            String ticketTransfer = MibeFenPlugin.getTicketTransferInfo(mibeFenTicket);

            // Built like the items in showTickets, so a new ticket looks the same after a reload.
            ListItemTicket listItemTicket = new ListItemTicket(mibeFenTicket, null, ticketTransfer);

            return listItemTicket;
        }
        else {
            return null;
        }
    }

    private boolean isTicketAlreadySaved(String psnr, String downloadUrl) {
        // File names are compared to the psnr ignoring case; the order does not matter here.
        String[] fileNames = InternalStorageModule.listFiles(context, FOLDER_NAME);
        if (fileNames == null) {
            return false;
        }
        for (int i = 0; i < fileNames.length; i++) {
            if (fileNames[i].compareToIgnoreCase(psnr) == 0) {

                String jsonString = InternalStorageModule.openFile(context, FOLDER_NAME, fileNames[i]);
                try {
                    Gson gson = new Gson();
                    Ticket ticket = gson.fromJson(jsonString, Ticket.class);
                    // An older file without a download URL gets this one written back, so future
                    // server lists skip it.
                    if (ticket != null && ticket.getDownloadUrl() == null) {
                        ticket.setDownloadUrl(downloadUrl);
                        InternalStorageModule.saveFile(context, FOLDER_NAME, ticket.getPsnr(), new Gson().toJson(ticket));
                    }
                }
                catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                // A match counts as saved even if its JSON cannot be parsed.
                return true;
            }
        }
        return false;
    }

    public void showTicketInList(ListItemTicket listItemTicket) {
        // The first ticket hides the tutorial and shows the refresh button.
        if (tickets.size() == 0) {
            fragmentTicketWalletBinding.noTicketConfiguration.getRoot().setVisibility(View.GONE);
            fragmentTicketWalletBinding.frameLayoutRefresh.setVisibility(View.VISIBLE);
        }

        // Computed before insertion; because the ticket is added at 0, the view scrolls to the
        // front to show it.
        listItemTicket.setActivateAutomatically(shouldTicketAutomaticallyActivated(listItemTicket.getMibeFenTicket()));
        tickets.add(0, listItemTicket);
        listAdapter.notifyDataSetChanged();
        fragmentTicketWalletBinding.recyclerView.scrollToPosition(0);
        setResult();
    }

    private boolean shouldTicketAutomaticallyActivated(MibeFenTicket mibeFenTicket) {
        // Never during an automatic import and never while the plugin is not OFF; otherwise a
        // ticket valid today, such as one from 18:00 today added at 09:00, qualifies.
        if (automaticTicketImport) {
            // automatic import
            return false;
        }
        if (MibeFenPlugin.getMibeFenState() != MibeFenState.OFF) {
            return false;
        }
        return isTicketValidToday(mibeFenTicket);
    }

    /**
     * check if the ticket is valid
     *
     * @param mibeFenTicket the ticket to check
     *
     * @return true if ticket is currently valid, false if ticket is not (yet) valid
     */
    private boolean isTicketValidNow(MibeFenTicket mibeFenTicket) {
        // Half-open range: valid at validFrom exactly, and no longer valid at validTo.
        long now = System.currentTimeMillis();

        return now >= mibeFenTicket.getValidFrom().getTime() && now < mibeFenTicket.getValidTo().getTime();
    }

    /**
     * check if the ticket is valid today
     *
     * @param mibeFenTicket the ticket to check
     *
     * @return true if ticket is valid today, false if ticket is not valid today
     */
    private boolean isTicketValidToday(MibeFenTicket mibeFenTicket) {
        long now = System.currentTimeMillis();
        if (now >= mibeFenTicket.getValidFrom().getTime() && now < mibeFenTicket.getValidTo().getTime()) {
            return true;
        }
        // Also true when validFrom falls on today's date, even if the start is later today; now
        // 09:00 with validFrom 18:00 today gives true.
        if (DateUtils.isToday(mibeFenTicket.getValidFrom().getTime())) {
            return true;
        }
        return false;

    }

    /**
     * check if the ticket is valid tomorrow or later
     *
     * @param mibeFenTicket the ticket to check
     *
     * @return true if ticket is valid tomorrow or later, false if ticket is not (e.g. today valid)
     */
    private boolean isTicketValidTomorrowOrLater(MibeFenTicket mibeFenTicket) {
        long now = System.currentTimeMillis();
        if (now >= mibeFenTicket.getValidFrom().getTime() && now < mibeFenTicket.getValidTo().getTime()) {
            return false;
        }
        if (DateUtils.isToday(mibeFenTicket.getValidFrom().getTime())) {
            return false;
        }
        // Only a start that lies in the future and not on today's date; now Monday 09:00 with
        // validFrom Tuesday 08:00 gives true, while an expired ticket gives false.
        if (now < mibeFenTicket.getValidFrom().getTime()) {
            return true;
        }
        return false;
    }

    /**
     * REQUEST TICKET URL
     */

    private void requestTicketUrls() {
        // Opened before the checks; every exit path below hides it again or hands it to the import
        // chain.
        showProgressDialog();

        // Stays true until the add button is tapped, and affects errors and automatic activation
        // for the whole chain.
        automaticTicketImport = true;

        if (HelperModule.isUserLoggedIn(context)) {
            String ticketUrl = ticketWalletScreen.getTicketUrl();

            if (ticketUrl != null) {
                HttpModule.getInstance(context).performHttpGet(ticketUrl, new HttpModuleListener() {
                    @Override
                    public void onHttpResponse(String response, boolean success, String message) {
                        if (success) {
                            Gson gson = new Gson();
                            // The server answer is parsed into Response, which supplies the list
                            // of ticket URLs.
                            Response mibeFenResponse = gson.fromJson(response, Response.class);

                            // Replaces any queue left from an earlier request.
                            ticketUrls = mibeFenResponse.getTicketUrls();

                            if (ticketUrls != null && ticketUrls.size() != 0) {
                            }
                            else {
                                hideProgressDialog();
                                return;
                            }

                            // check if ticket url is already saved
                            filterAlreadySavedUrls();

                            // The list can be empty after filtering, for example when every URL
                            // was already downloaded.
                            if (ticketUrls.size() == 0) {
                                hideProgressDialog();
                                return;
                            }

                            // The first URL starts the chain; showSavedTicket takes the remaining
                            // ones one by one.
                            String currentTicketUrl = ticketUrls.get(0);
                            ticketUrls.remove(0);

                            // store ticket
                            Intent intent = new Intent();
                            intent.putExtra("displayValue", currentTicketUrl);
                            onActivityResult(REQUEST_CODE_BARCODE_SCANNER, Activity.RESULT_OK, intent);
                        }
                        else {
                            hideProgressDialog();
                        }
                    }

                    @Override
                    public void onHttpResponse(byte[] response, boolean success) {
                    }

                    @Override
                    public void onHttpResponse(Bitmap bitmap, boolean success) {
                    }

                    @Override
                    public void onAuthorizationFailed() {
                        // A failed authorization ends the reload without an import.
                        hideProgressDialog();
                    }
                }, true);
            }
            else {
                hideProgressDialog();
            }
        }
        else {
            hideProgressDialog();
        }
    }

    private void filterAlreadySavedUrls() {
        // Each saved file removes at most one matching URL, compared ignoring case, because of the
        // break below.
        String[] fileNames = InternalStorageModule.listFilesByLastModified(context, FOLDER_NAME);

        if (fileNames != null) {
            for (int i = 0; i < fileNames.length; i++) {

                try {

                    String jsonString = InternalStorageModule.openFile(context, FOLDER_NAME, fileNames[i]);
                    Gson gson = new Gson();
                    Ticket ticket = gson.fromJson(jsonString, Ticket.class);

                    if (ticket == null || ticket.getDownloadUrl() == null) {
                        // do nothing
                    }
                    else {
                        // remove already loaded ones
                        for (int j = 0; j < ticketUrls.size(); j++) {
                            if (ticket.getDownloadUrl().compareToIgnoreCase(ticketUrls.get(j)) == 0) {
                                ticketUrls.remove(j);
                                break;
                            }
                        }
                    }
                }
                catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }
        }

        // filter download limit exceeded
        if (ticketUrls.size() != 0) {
            // Same one-removal-per-entry filter for URLs that hit the download limit earlier; the
            // list is only loaded if URLs remain.
            List<String> downloadLimitExceededUrls = loadDownloadLimitExceededUrls();
            for (int i = 0; i < downloadLimitExceededUrls.size(); i++) {
                for (int j = 0; j < ticketUrls.size(); j++) {
                    if (downloadLimitExceededUrls.get(i).compareToIgnoreCase(ticketUrls.get(j)) == 0) {
                        ticketUrls.remove(j);
                        break;
                    }
                }
            }
        }
    }

    private void saveDownloadLimitExceededUrl(String downloadUrl) {
        if (downloadUrl != null) {
            List<String> downloadLimitExceededUrls;

            String jsonString = SharedPreferencesModule.getString(context, "sharedPreferencesGeneral", "downloadLimitExceededUrls");

            // A missing key starts a new list; otherwise the stored JSON array is parsed.
            if (jsonString == null) {
                downloadLimitExceededUrls = new ArrayList<>();
            }
            else {
                Type type = new TypeToken<ArrayList<String>>(){}.getType();
                downloadLimitExceededUrls = new Gson().fromJson(jsonString, type);
            }

            // contains uses exact equality, while filterAlreadySavedUrls compares ignoring case.
            boolean containsUrl = downloadLimitExceededUrls.contains(downloadUrl);

            // do not add the same url twice
            if (!containsUrl) {
                // add new item to the list
                downloadLimitExceededUrls.add(downloadUrl);

                // The whole list is written back as a JSON array under the same key.
                SharedPreferencesModule.putString(context, "sharedPreferencesGeneral", "downloadLimitExceededUrls", new Gson().toJson(downloadLimitExceededUrls));
            }
        }
    }

    private List<String> loadDownloadLimitExceededUrls() {
        String jsonString = SharedPreferencesModule.getString(context, "sharedPreferencesGeneral", "downloadLimitExceededUrls");
        // A missing key gives an empty list, so callers can loop over the result.
        if (jsonString == null) {
            return new ArrayList<>();
        }

        Type type = new TypeToken<ArrayList<String>>(){}.getType();
        return new Gson().fromJson(jsonString, type);
    }

    /**
     * HANDLE PROGRESS DIALOG
     */

    private void showProgressDialog() {
        // A single instance is reused for the whole fragment; it cannot be cancelled by the user,
        // so a hide call is needed to close it.
        if (progressDialogFragment == null) {
            progressDialogFragment = new ProgressDialogFragment();
            progressDialogFragment.setTargetFragment(this, 2);
            progressDialogFragment.setCancelable(false);
        }
        if (progressDialogFragment.getDialog() != null) {
            // Returns when the dialog is already showing or being removed, so the same fragment is
            // not shown twice.
            if (progressDialogFragment.getDialog().isShowing() || progressDialogFragment.isRemoving()) {
                return;
            }
        }

        progressDialogFragment.show(getActivity().getSupportFragmentManager(), "");
    }

    private void hideProgressDialog() {
        // Dismisses the single shared instance if one was created.
        if (progressDialogFragment != null) {
            progressDialogFragment.dismiss();
        }
    }

    /**
     * HANDLE ADAPTER CLICK EVENTS
     */

    @Override
    public void onClickSetActive(View view, MibeFenTicket mibeFenTicket) {
        // Only a press by the user passes; setChecked calls made by this class do not press the
        // switch.
        if (!((SwitchCompat) view).isPressed()) {
            // do not switch ticket state if change of state was not invoked by the user
            return;
        }
        ticketActivation = TicketActivation.BY_USER;

        handleTicketStateClick(view, mibeFenTicket);
    }

    @Override
    public void onClickSetActiveByCode(View view, MibeFenTicket mibeFenTicket) {
        // Activation by code also closes the dialog opened for the import chain.
        ticketActivation = TicketActivation.BY_CODE;

        hideProgressDialog();

        handleTicketStateClick(view, mibeFenTicket);
    }

    private void handleTicketStateClick(View view, MibeFenTicket mibeFenTicket) {
        // uncheck the switch; it is checked again once the ticket is active
        ((SwitchCompat) view).setChecked(false);

        // While the service runs, a tap either stops the active ticket or is refused because
        // another ticket is active.
        if (isMibeFenServiceActive()) {
            String psnr = SharedPreferencesModule.getString(context, "sharedPreferencesGeneral", "activeMibeFenTicket");

            // Tapping the active ticket stops the plugin, clears the stored psnr and marks the
            // card inactive.
            if (psnr != null && mibeFenTicket.getPsnr().compareToIgnoreCase(psnr) == 0) {
                // get current ticket to deactivate it
                MibeFenPlugin.stopMibeFen();
                SharedPreferencesModule.removeKey(context, "sharedPreferencesGeneral", "activeMibeFenTicket");
                if (listAdapter != null) {
                    // Passing null tells the adapter that no ticket is active.
                    listAdapter.updateTicketNumber(null);
                }
                ((TextView) ((LinearLayout)view.getParent()).findViewById(fenbevio.saalbachhinterglemm.R.id.textViewTicketState)).setText(R.string.inactive);

                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                }

                // A ticket that is no longer valid keeps its switch disabled after it is stopped.
                if (!MibeFenHelperModule.isTicketValid(mibeFenTicket)) {
                    // disable field that user cannot try to set ticket again active
                    ((SwitchCompat) view).setEnabled(false);
                }
            }
            else {
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.anotherTicketIsActivePleaseDeactivateThisTicketBeforeActivatingAnotherOne)
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();
            }
        }
        else {
            // A resource flag turns on the check for validity today; a ticket starting on a later
            // day stops here, and no pending ticket is stored.
            if (resources.getBoolean(R.bool.checkIfMibeFenTicketIsValidToday)) {
                if (!isTicketValidToday(mibeFenTicket)) {
                    showTicketIsValidInTheFutureMessage(mibeFenTicket.getValidFrom());
                    return;
                }
            }

            // Stored before the checks so retries from onResume, onActivityResult and
            // onRequestPermissionsResult reuse the same ticket and switch.
            mibeFenTicketThatShouldBeSetActive = mibeFenTicket;
            viewThatShouldBeSetActive = view;

            // Checked in order: location, then Bluetooth permission, then Bluetooth state; each
            // failed step shows a dialog whose outcome retries through the pending fields.
            if (!isLocationEnabled()) {
                activeCheck = Check.LOCATION_SERVICE;
                showLocationMessage();
                return;
            }

            if (!isBluetoothPermissionGranted()) {
                showBluetoothPermissionMessage();
                // if permission is granted the rest of the check is done
            }
            else if (!isBluetoothActive()) {
                showBluetoothMessage(REQUEST_CODE_BLUETOOTH);
            }
            else {
                // all previous checks are passed
                showProgressDialog();

                // startMibeFen runs on a single worker thread; shutdown lets that task finish and
                // then ends the thread.
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (resources.getBoolean(R.bool.checkIfMibeFenTicketIsValidToday)) {
                            // The flag is set on the worker thread before startMibeFen. It is
                            // therefore already set when the RUNNING state update for this start
                            // arrives. Here the ticket is valid today but not yet at this moment.
                            if (!isTicketValidNow(mibeFenTicket)) {
                                showTicketIsValidInTheFutureMessage = true;
                            }
                        }

                        MibeFenPlugin.startMibeFen(mibeFenTicket, false);
                    }
                });
                executorService.shutdown();

                // The service may not run yet right after the task is submitted; in that case the
                // RUNNING update in onStateUpdate stores the pending ticket.
                if (isMibeFenServiceActive()) {
                    storeActiveTicketAndUpdateView(mibeFenTicket.getPsnr(), view);
                }
            }
        }
    }

    @Override
    public void onClickParking(View view) {
        // Climbs three parents from the tapped view to the ticket card, so this depends on the
        // card's view nesting.
        View parkingTicket = (View) view.getParent().getParent().getParent();
        FrameLayout frameLayout = parkingTicket.findViewById(fenbevio.saalbachhinterglemm.R.id.frameLayoutParkingTicketQR);
        TextView textView = ((View) view.getParent()).findViewById(fenbevio.saalbachhinterglemm.R.id.textViewParkingTicket);
        if (frameLayout.getVisibility() == View.VISIBLE) {
            // INVISIBLE keeps the QR area's space, so the card does not change size when toggled.
            frameLayout.setVisibility(View.INVISIBLE);
            textView.setText(R.string.openParkingTicket);
        }
        else {
            frameLayout.setVisibility(View.VISIBLE);
            textView.setText(R.string.closeParkingTicket);
        }
    }

    /**
     * HANDLE BLUETOOTH, LOCATION AND BATTERY OPTIMIZATION
     */

    private boolean isMibeFenServiceActive() {
        return MibeFenHelperModule.isMibeFenRunning();
    }

    private boolean isLocationPermissionGranted() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            return true;
        }
        else {
            return false;
        }
    }

    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        // Any exception from the provider query counts as disabled.
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {
            ex.printStackTrace();
            return false;
        }
        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {
            ex.printStackTrace();
            return false;
        }
        // Both the GPS and the network provider must be on; GPS on with network off gives false.
        if (gps_enabled && network_enabled) {
            return true;
        }
        else {
            return false;
        }
    }

    private void showLocationMessage() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.theLocationServiceNeedsToBeEnabledInTheSettings)
                .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only opens the settings; the caller sets activeCheck so onResume can
                        // retry after the user comes back.
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                })
                .create()
                .show();
    }

    private void showLocationPermissionMessage() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.locationPermissionIsRequired)
                .setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Request code 11 is handled in onRequestPermissionsResult, which retries
                        // the pending activation.
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 11);
                    }
                })
                .create()
                .show();
    }

    private boolean isBluetoothActive() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without a Bluetooth adapter counts as Bluetooth off.
        if (bluetoothAdapter == null) {
            return false;
        }
        else {
            return bluetoothAdapter.isEnabled();
        }
    }

    private void showBluetoothMessage(int requestCode) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the dialog only informs the user; there is nothing to switch on.
        if (bluetoothAdapter == null) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.yourDeviceDoesNotSupportBluetooth)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
        }
        else {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.bluetoothIsRequired)
                    .setPositiveButton(R.string.turnOn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            // The caller's request code decides whether onActivityResult retries
                            // the activation.
                            startActivityForResult(enableBtIntent, requestCode);
                        }
                    })
                    .create()
                    .show();
        }
    }

    private void showBluetoothPermissionMessage() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.bluetoothPermissionIsRequired)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        requestBluetoothPermission();
                    }
                })
                .create()
                .show();
    }

    private void showBatteryOptimizationMessage() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.batteryOptimizationIsSwitchedOnForThisAppPleaseDeactivateTheBatteryOptimizationInTheSettings)
                .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        // The package URI limits the system request to this app.
                        Uri uri = Uri.parse("package:" + getActivity().getPackageName());
                        intent.setData(uri);
                        startActivity(intent);
                    }
                })
                .create()
                .show();
    }

    private boolean isBluetoothPermissionGranted() {
        // BLUETOOTH_ADVERTISE, BLUETOOTH_CONNECT and BLUETOOTH_SCAN exist from API level 31; from
        // there on all three must be granted.
        if (Build.VERSION.SDK_INT <= 30) {
            // on API level 30 or below no permission needs to be requested
            return true;
        }

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        else {
            return false;
        }
    }

    private void requestBluetoothPermission() {
        try {
            // Request code 12 is answered in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, 12);
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void storeActiveTicketAndUpdateView(String psnr, View view) {
        // Preference and adapter are updated on the calling thread; the switch and label are
        // updated through handler.
        SharedPreferencesModule.putString(context, "sharedPreferencesGeneral", "activeMibeFenTicket", psnr);
        if (listAdapter != null) {
            listAdapter.updateTicketNumber(psnr);
        }

        // update the views on the main thread as this method may be called from another thread

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The switch's parent must be a LinearLayout containing textViewTicketState.
                SwitchCompat switchCompat = (SwitchCompat) view;
                switchCompat.setChecked(true);
                ((TextView) ((LinearLayout)view.getParent()).findViewById(fenbevio.saalbachhinterglemm.R.id.textViewTicketState)).setText(R.string.active);
            }
        });
    }


    @Override
    public void onEventUpdate(MibeFenEvent mibeFenEvent) {
        // not used
    }

    private boolean isBatteryOptimizationIgnored() {
        PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // True when the system exempts this package from battery optimization.
        return powerManager.isIgnoringBatteryOptimizations(getActivity().getPackageName());
    }

    private boolean areAllRequirementsMet(boolean displayMessages) {
        // Checks stop at the first failure, so at most one dialog is shown per call; with location
        // fine but battery optimization on, only the battery dialog appears.
        if (!isLocationPermissionGranted()) {
            if (displayMessages) {
                showLocationPermissionMessage();
            }
            return false;
        }
        else if (!isLocationEnabled()) {
            if (displayMessages) {
                showLocationMessage();
            }
            return false;
        }
        else if (!isBatteryOptimizationIgnored()) {
            if (displayMessages) {
                showBatteryOptimizationMessage();
            }
            return false;
        }
        else if (!isBluetoothPermissionGranted()) {
            if (displayMessages) {
                showBluetoothPermissionMessage();
            }
            return false;
        }
        else if (!isBluetoothActive()) {
            if (displayMessages) {
                // Uses the during-active request code, so switching Bluetooth on does not restart
                // an activation.
                showBluetoothMessage(REQUEST_CODE_BLUETOOTH_DURING_TICKET_IS_ACTIVE);
            }
            return false;
        }
        else {
            return true;
        }
    }


    private class BluetoothLocationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on each location-provider or Bluetooth-state change with the same snackbar
            // logic as onResume.
            if (isMibeFenServiceActive()) {
                if (areAllRequirementsMet(false)) {
                    snackbarAdjustButtonClicked = false;
                    if (snackbar != null && snackbar.isShown()) {
                        snackbar.dismiss();
                    }
                }
                else {
                    if (snackbar == null) {
                        showSnackbar();
                    }
                    else {
                        snackbar.show();
                    }

                    if(snackbarAdjustButtonClicked) {
                        areAllRequirementsMet(true);
                    }
                }
            }
            else {
                if (snackbar != null && snackbar.isShown()) {
                    // reload activity to remove the snack bar
                    Intent newIntent = new Intent(context, TicketWalletActivity.class);
                    getActivity().finish();
                    startActivity(newIntent);
                }
            }
        }
    }

    private void showSnackbar() {
        // LENGTH_INDEFINITE keeps the snackbar until dismissed in code; five lines leave room for
        // the long message.
        snackbar = Snackbar.make(fragmentTicketWalletBinding.linearLayoutRoot, R.string.missingPermissionsServicesAffectTheFunctionality, Snackbar.LENGTH_INDEFINITE);
        TextView textView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setMaxLines(5);

        snackbar.setAction(R.string.adjust, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // the click is handled by the listener set in onShown
            }
        });

        snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onShown(Snackbar transientBottomBar) {
                super.onShown(transientBottomBar);
                // Replacing the action button's listener means the tap runs the checks without the
                // dismissal that Snackbar adds to its own action listener, so the snackbar stays
                // visible.
                transientBottomBar.getView().findViewById(com.google.android.material.R.id.snackbar_action).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        snackbarAdjustButtonClicked = true;
                        areAllRequirementsMet(true);
                    }
                });
            }
        });

        snackbar.show();
    }

    private enum TicketActivation {
        /**
         * Set by the two activation click paths before handleTicketStateClick runs.
         */
        BY_CODE, BY_USER
    }

    private enum Check {
        /**
         * Each value names the settings screen the user was sent to before onResume retries.
         */
        LOCATION_SERVICE, BATTERY_OPTIMIZATION
    }


    private void showTicketIsValidInTheFutureMessage(Date validFrom) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pleaseNote)
                .setMessage(getString(R.string.yourSmartphoneTicketIsValidFrom, DateModule.getDateTime(validFrom, DateFormat.SHORT)))
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }

    private void showInsufficientBatteryMessage() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pleaseNote)
                .setMessage(R.string.yourBatteryLevelIsLow)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }

    private void showBoth(Date validFrom) {
        // Battery notice first, a blank line, then the start of validity.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pleaseNote)
                .setMessage(getString(R.string.yourBatteryLevelIsLow) + "\n\n" + getString(R.string.yourSmartphoneTicketIsValidFrom, DateModule.getDateTime(validFrom, DateFormat.SHORT)))
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }

    /**
     * HANDLE QR CODE IMPORT
     */

    private void checkIfCameraPermissionIsGranted() {
        // With the camera granted the scanner opens directly; otherwise a dialog explains why
        // before asking.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openScanner();
        }
        else {
            new AlertDialog.Builder(getActivity())
                    .setMessage(resources.getString(R.string.thisApplicationNeedsToAccessTheCameraToProcessBarcodes))
                    .setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            requestCameraPermission();
                        }
                    })
                    .create()
                    .show();
        }
    }

    private void requestCameraPermission() {
        try {
            // Request code 14 is answered in onRequestPermissionsResult, which opens the scanner
            // when the permission is granted.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 14);
        }
        catch (IllegalArgumentException e) {
            // If the request throws, the check runs again and shows the explanation dialog once
            // more.
            checkIfCameraPermissionIsGranted();
        }
    }

    private void openScanner() {
        // QR codes only, without a beep and with a locked orientation; the result comes back
        // through onActivityResult under the integrator's own request code.
        IntentIntegrator integrator = new IntentIntegrator(getActivity());
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setBeepEnabled(false);
        integrator.setOrientationLocked(true);
        integrator.setPrompt(resources.getString(R.string.scanTheQrCode));
        integrator.initiateScan();
    }
}
