/*
 * Starts and stops a BLE beacon localization flow for a ticket, and serves ticket downloads,
 * keeping session data in PluginState and other singletons rather than in this class. startFlow
 * checks token, battery, Bluetooth, plugin deprecation, device support, location and permissions
 * in turn; only when all pass does it call scheduleScan, which delays a foreground-service start
 * on the single scheduler thread. stopMibeFen undoes a session and ends in OFF, the only state
 * from which startFlow begins again. Errors, events and states broadcast inside the app come back
 * through MibeFenReceiver into the three callbacks.
 */
package app.mibefen;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

import com.evberel.mibefen_plugin.MibeFenPlugin;
import com.evberel.mibefen_plugin.callback.ErrorUpdateCallback;
import com.evberel.mibefen_plugin.callback.EventUpdateCallback;
import com.evberel.mibefen_plugin.callback.MibeFenTicketDownloadCallback;
import com.evberel.mibefen_plugin.callback.StateUpdateCallback;
import com.evberel.mibefen_plugin.enums.InfoEvent;
import com.evberel.mibefen_plugin.enums.LogLevel;
import com.evberel.mibefen_plugin.enums.MibeFenError;
import com.evberel.mibefen_plugin.enums.MibeFenState;
import com.evberel.mibefen_plugin.object.MibeFenTicket;
import com.evberel.mibefen_plugin.object.NotificationContents;
import com.evberel.mibefen_plugin.object.dto.logging.LogDto;
import com.evberel.mibefen_plugin.object.dto.parameter.InitParameterDto;
import com.evberel.mibefen_plugin.service.LocalizationBeaconServiceImpl;

import app.ble.DataHolder;
import app.ble.DataLogger;
import app.ble.HyloGattConnectionService;
import app.ble.MessageBroadcaster;
import app.ble.PluginState;
import app.ble.PreferencesProvider;
import app.ble.SettingsProvider;
import app.ble.SystemCheckService;
import app.ble.TicketService;
import app.ble.WakeLockManager;
import obmelia.model.PreferenceStore;
import app.util.TagFilter;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BleNotAvailableException;

/**
 * Default implementation of the plugin.
 */
public final class MibeFenManager implements MibeFenApi {

    /**
     * Field initializers run before this body even though they are declared further down, so
     * receiver already exists when it is registered here on the plugin context.
     */
    public MibeFenManager() {
        registerReceiver(MibeFenPlugin.getContext());
    }

    /**
     * Prevents registering the same receiver twice. Every registration path sets it, and only
     * registerReceiver clears it.
     */
    public boolean receiverRegistered = false;

    /**
     * Makes sure the receiver is registered, replaces any pending service start with a new one,
     * and spaces consecutive scan starts using the last start time stored in the preferences.
     */
    public final void scheduleScan(Context context) {
        registerReceiver(context);
        if (!receiverRegistered) {
            IntentFilter f = new IntentFilter("com.evberel.mibefen.MESSAGE");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                MibeFenPlugin.getContext().registerReceiver(receiver, f, Context.RECEIVER_NOT_EXPORTED);
            } else {
                MibeFenPlugin.getContext().registerReceiver(receiver, f);
            }
            receiverRegistered = true;
        }
        // Cancelling first keeps at most one delayed start pending; passing true interrupts the
        // start if it is already running on the scheduler thread.
        if (scanTask != null && !scanTask.isCancelled()) {
            scanTask.cancel(true);
        }
        // The cast reaches the preferences object behind the provider. A missing key reads as 0,
        // which makes the difference the whole current epoch time and so selects the 1000 ms
        // pause.
        long lastScanStart = ((PreferencesProvider) this.preferences).preferences
                .getLong("SHARED_PREFERENCES_KEY_LAST_SCAN_START_TIME_UTC_MILLIS", 0L);
        // Example: a scan that started 4000 ms ago gives 16000 - 4000 = 12000 ms, so the new start
        // lands 16 s after the old one. At 15000 ms it gives 1000 ms, and at 20000 ms the
        // difference exceeds 15000, so the pause is 1000 ms as well.
        long timeDiffSinceScanStartMillis = System.currentTimeMillis() - lastScanStart;
        // start one second after the previous scan start unless it lies more than 15 s back
        long rescanPauseMillis = timeDiffSinceScanStartMillis <= 15000L ? 16000L - timeDiffSinceScanStartMillis : 1000L;

        // The returned future is kept in scanTask so that a later scheduleScan or stopMibeFen can
        // cancel this start before it runs.
        scanTask = this.scheduler.schedule(this::startBeaconService, rescanPauseMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Registration always uses the plugin context, whatever context is passed. A different
     * context, null included since equals(null) is false, only forces the receiver to be
     * unregistered and registered again.
     */
    public final void registerReceiver(Context context) {
        if (!MibeFenPlugin.getContext().equals(context)) {
           if (receiver != null && receiverRegistered) {
                receiverRegistered = false;
                try {
                    MibeFenPlugin.getContext().unregisterReceiver(receiver);
                } catch (Exception e) {
                    // receiver may already be unregistered
                }
           }
        }
        // When the flag is already set and the context matched, nothing happens, so repeated calls
        // with the plugin context never register the receiver twice.
        if (!receiverRegistered) {
           IntentFilter f = new IntentFilter("com.evberel.mibefen.MESSAGE");
            // From API 33 on, the receiver is registered as not exported, so broadcasts from other
            // apps do not reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                MibeFenPlugin.getContext().registerReceiver(receiver, f, Context.RECEIVER_NOT_EXPORTED);
            } else {
                MibeFenPlugin.getContext().registerReceiver(receiver, f);
            }
           receiverRegistered = true;
        }
    }

    /**
     * Runs on the scheduler thread. The intent is kept in serviceIntent so stopMibeFen can
     * reuse it with stop=true.
     */
    public final void startBeaconService() {
        // Android 8 and later need a notification channel for the notification a foreground
        // service shows, so the channel is created before the start.
        SettingsProvider.getInstance().createNotificationChannel();
        // Each run builds a fresh intent that replaces the previous one, so stopMibeFen sends its
        // stop request with the latest intent.
        serviceIntent = new Intent(MibeFenPlugin.getContext(), LocalizationBeaconServiceImpl.class);
        serviceIntent.putExtra("stop", false);
        ContextCompat.startForegroundService(MibeFenPlugin.getContext(), serviceIntent);
    }

    /**
     * Shared provider singleton; scheduleScan reads the last scan start time from it.
     */
    public final PreferenceStore preferences = PreferencesProvider.getInstance();
    /**
     * A single thread runs every delayed service start, so two starts never run at the same time.
     */
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Null until the first scheduleScan, then holds only the most recent delayed start.
     */
    public ScheduledFuture scanTask = null;

    /**
     * The callbacks stay null until set. Every caller checks for null first, so an unset callback
     * simply drops its updates.
     */
    public ErrorUpdateCallback errorCallback = null;
    public EventUpdateCallback eventCallback = null;
    public StateUpdateCallback stateCallback = null;

    @Override
    public ErrorUpdateCallback getErrorCallback() {
        return errorCallback;
    }

    @Override
    public void setErrorCallback(ErrorUpdateCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    @Override
    public EventUpdateCallback getEventCallback() {
        return eventCallback;
    }

    @Override
    public void setEventCallback(EventUpdateCallback eventCallback) {
        this.eventCallback = eventCallback;
    }

    @Override
    public StateUpdateCallback getStateCallback() {
        return stateCallback;
    }

    @Override
    public void setStateCallback(StateUpdateCallback stateCallback) {
        this.stateCallback = stateCallback;
    }
    public final TagFilter log = TagFilter.of("InternalMibeFenPluginImpl");
    /**
     * One receiver instance per manager, so registering and unregistering always refer to the same
     * object.
     */
    public final MibeFenReceiver receiver = new MibeFenReceiver(this);
    /**
     * Stays null until startBeaconService first runs; while it is null, stopMibeFen skips stopping
     * the service.
     */
    public Intent serviceIntent;
    public static MibeFenManager instance;

    /**
     * Tears a session down in a fixed order and ends by setting OFF, which notifies the state
     * callback and lets startFlow run again. Failed startFlow checks also call it while the state
     * is PREPARING.
     */
    public final void stopMibeFen() {
        if (scanTask != null && !scanTask.isCancelled()) {
            scanTask.cancel(true);
        }

        MibeFenTicket mibeFenTicket = PluginState.getInstance().ticket;
        // Without a ticket, the stop log reads "ticket.id: " with an empty id.
        String id = "";
        if (mibeFenTicket != null) {
            id = mibeFenTicket.getBarcode();
        }

        // Don't log a stop event when being in preparing state
        if (PluginState.getInstance().state != MibeFenState.PREPARING) {
            DataLogger.getInstance().logLoggable(InfoEvent.STOP_MOBILE_FLOW, "ticket.id: " + id);
        }

        PluginState pluginState = PluginState.getInstance();
        // Events queued during the ended session are dropped, so none carry into the next one.
        pluginState.pendingEvents.clear();

        ExecutorService pollingScheduler = pluginState.scheduler;
        if (pollingScheduler != null && !pollingScheduler.isShutdown()) {
            // shutdownNow also interrupts a running polling task. After this the scheduler rejects
            // new tasks.
            pluginState.scheduler.shutdownNow();
        }

        pluginState.logLevelFetched = false;

        Intent intent = serviceIntent;
        // The stop request reaches the service as another start carrying stop=true. It is sent
        // only while the service appears among the running services.
        if (intent != null) {
            ActivityManager manager = (ActivityManager) MibeFenPlugin.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            // getRunningServices is deprecated, and on newer Android it lists only the caller's
            // own services, which still includes this one.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (service.service.getClassName().endsWith(LocalizationBeaconServiceImpl.class.getName())) {
                    intent.putExtra("stop", true);
                    ContextCompat.startForegroundService(MibeFenPlugin.getContext(), intent);
                }
            }
        }

        // release wake lock
        WakeLockManager wakeLockManager = WakeLockManager.getInstance();
        PowerManager.WakeLock wakeLock = wakeLockManager.wakeLock;
        // Releasing a reference-counted wake lock that is not held throws, which is why isHeld is
        // checked first.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLockManager.wakeLock.release();
        }

        // stop scheduled system checks
        ExecutorService checkScheduler = SystemCheckService.getInstance().scheduler;
        if (checkScheduler != null) {
            // Unlike shutdownNow above, shutdown lets a running check finish instead of
            // interrupting it.
            checkScheduler.shutdown();
        }

        HyloGattConnectionService connectionService = HyloGattConnectionService.INSTANCE;
        // Connections are closed before the bookkeeping below is cleared, and sequenceNumber
        // restarts at 0 for the next session.
        connectionService.sdGattManager.disconnectAll();

        // clear connection data of the previous session
        connectionService.deviceConnectionMap.clear();
        connectionService.sequenceNumber = 0;
        connectionService.triggeredGates.clear();
        connectionService.activeAntennaSet.clear();
        connectionService.gateEventsBlurredSet.clear();
        connectionService.gateErrorsBlurredSet.clear();

        setState(MibeFenState.OFF);
    }

    /**
     * Returns true only when the token verifies and PluginState reports the phone as supported for
     * that token. Along the way it makes sure the receiver is registered. It broadcasts nothing
     * itself, so callers report any failure.
     */
    public final boolean initialize() {

        // Check token is valid
        if (!((SystemCheckService) SystemCheckService.getInstance()).verifyToken(MibeFenPlugin.getContext(), MibeFenPlugin.getToken())) {
            return false;
        }
        // Double check receiver is registered
        if (receiverRegistered == false) {
            IntentFilter f = new IntentFilter("com.evberel.mibefen.MESSAGE");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                 MibeFenPlugin.getContext().registerReceiver(receiver, f, Context.RECEIVER_NOT_EXPORTED);
            } else {
                 MibeFenPlugin.getContext().registerReceiver(receiver, f);
            }
            receiverRegistered = true;
        }

        return PluginState.getInstance().isPhoneSupported(MibeFenPlugin.getToken());
    }

    /**
     * Runs synchronously on the calling thread and hands the result, empty or not, to the callback
     * on that same thread. The TicketService singleton is created on first use.
     */
    public static void downloadTicket(String downloadUrl, MibeFenTicketDownloadCallback mibeFenTicketDownloadCallback) {

        if (TicketService.instance == null) {
            TicketService.instance = new TicketService();
        }

        Optional<MibeFenTicket> ticket = TicketService.instance.loadTicket(downloadUrl);
        mibeFenTicketDownloadCallback.onTicketProcessed(ticket);
    }

    /**
     * Blocks the caller for the whole download. On failure it returns empty after broadcasting an
     * error, which MibeFenReceiver logs and forwards to the error callback.
     */
    public final Optional<MibeFenTicket> getTicket(String downloadUrl) {
        // Check token is valid
        if (!((SystemCheckService) SystemCheckService.getInstance()).verifyToken(MibeFenPlugin.getContext(), MibeFenPlugin.getToken())) {
            MibeFenError error = MibeFenError.INVALID_MIBEFEN_TOKEN;
            MessageBroadcaster.broadcast(error, MibeFenPlugin.getContext());

            // Return empty optional if token is invalid
            return Optional.empty();
        }

        // Check whether the feature is enabled for this token
        if (!initialize()) {

            // The token passed just above, so a false result from initialize is reported as an
            // unsupported device.
            MibeFenError error = MibeFenError.UNSUPPORTED_DEVICE;
            MessageBroadcaster.broadcast(error, MibeFenPlugin.getContext());

            // Return empty optional if the device is not supported
            return Optional.empty();
        }

        if (TicketService.instance == null) {
            TicketService.instance = new TicketService();
        }
        return TicketService.instance.loadTicket(downloadUrl);
    }

    /**
     * On failure the callback runs at once on the calling thread; after a download it runs later
     * on the downloader thread.
     */
    @Override
    public final void getTicketAsync(String downloadUrl, MibeFenTicketDownloadCallback mibeFenTicketDownloadCallback) {
        // Check token is valid
        if (!((SystemCheckService) SystemCheckService.getInstance()).verifyToken(MibeFenPlugin.getContext(), MibeFenPlugin.getToken())) {
            MibeFenError error = MibeFenError.INVALID_MIBEFEN_TOKEN;
            MessageBroadcaster.broadcast(error, MibeFenPlugin.getContext());

            // Return empty optional if token is invalid
            mibeFenTicketDownloadCallback.onTicketProcessed(Optional.empty());
            return;
        }

        // Check whether the feature is enabled for this token
        if (!initialize()) {

            MibeFenError error = MibeFenError.UNSUPPORTED_DEVICE;
            MessageBroadcaster.broadcast(error, MibeFenPlugin.getContext());

            // Return empty optional if the device is not supported
            mibeFenTicketDownloadCallback.onTicketProcessed(Optional.empty());
            return;
        }

        // Each call gets its own one-thread pool with zero delay, so every request downloads on a
        // separate thread.
        ScheduledExecutorService downloader = Executors.newScheduledThreadPool(1);
        downloader.schedule(
                () -> downloadTicket(downloadUrl, mibeFenTicketDownloadCallback), 0L, TimeUnit.MILLISECONDS
        );
        // The scheduled download still runs; the thread ends after it.
        downloader.shutdown();

    }

    @Override
    public final Optional<MibeFenTicket> getCurrentTicket() {

        if (PluginState.getInstance().ticket == null) {
            return Optional.empty();
        }
        return Optional.of(PluginState.getInstance().ticket);
    }

    /**
     * The state is stored before the callback runs, so a callback reading PluginState sees the new
     * value. The callback runs on the caller's thread, which is the main thread when
     * MibeFenReceiver drives it.
     */
    public final void setState(MibeFenState state) {
        PluginState.getInstance().state = state;
        if (stateCallback != null) {
            stateCallback.onStateUpdate(state);
        }
    }

    /**
     * Returns the session id on success and empty on any failure. The optional Boolean sets
     * PluginState.active: startFlow(ticket) gives true and startFlow(ticket, false) gives false.
     * On success the state is left at PREPARING.
     */
    public final Optional<String> startFlow(
            final MibeFenTicket ticket,
            final Boolean... args
    ) {
        // A flow that is already preparing or running is not restarted; the caller gets empty,
        // with no error or broadcast.
        if (PluginState.getInstance().state != MibeFenState.OFF) {
            return Optional.empty();
        }

        // start system monitoring
        SystemCheckService.getInstance().startMonitoring(MibeFenPlugin.getContext());

        // Create notification contents if not defined yet
        if (PluginState.getInstance().getNotificationContents() == null) {
            PluginState.getInstance().notificationContents = new NotificationContents();
        }

        // Check token is valid
        if (!((SystemCheckService) SystemCheckService.getInstance()).verifyToken(MibeFenPlugin.getContext(), MibeFenPlugin.getToken())) {
            // Unlike the later checks, this failure goes straight to the error callback and the
            // log instead of being broadcast. It returns before PREPARING or any session data is
            // set.
            MibeFenError error = MibeFenError.INVALID_MIBEFEN_TOKEN;
            if (errorCallback != null) {
                errorCallback.onErrorUpdate(error);
            }
            DataLogger.getInstance().logLoggable(error);
            // Return empty optional if token is invalid
            setState(MibeFenState.OFF);
            return Optional.empty();
        }

        BatteryManager bm = (BatteryManager) MibeFenPlugin.getContext().getSystemService(Context.BATTERY_SERVICE);
        int batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        // This is only a warning: at 30 % a broadcast is sent, at 31 % none, and in both cases the
        // start goes on.
        if (batLevel <= 30) {
            MibeFenError warning = MibeFenError.INSUFFICIENT_BATTERY;
            MessageBroadcaster.broadcast(warning, MibeFenPlugin.getContext());
        }

        // Check if bluetooth is turned on
        // Check if device is supporting BLE
        Context context = MibeFenPlugin.getContext();
        int bluetoothStatus;
        try {
            // checkAvailability throws BleNotAvailableException on devices without BLE, which is
            // caught below; a false result means Bluetooth is off.
            if (BeaconManager.getInstanceForApplication(context).checkAvailability()) {
                BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                // an enabled adapter without LE scanner cannot scan
                if (adapter.isEnabled() && adapter.getBluetoothLeScanner() == null) {
                    PluginState.getInstance().bluetoothScannerAvailable = false;
                } else {
                    PluginState.getInstance().bluetoothScannerAvailable = true;
                }
                // 1 means BLE is available and the adapter was checked. 0 means the start will end
                // in stopMibeFen. Runtime exceptions other than BleNotAvailableException also
                // give 0, without a broadcast.
                bluetoothStatus = 1;
            } else {
                MessageBroadcaster.broadcast(MibeFenError.BLUETOOTH_NOT_ACTIVE, context, "Bluetooth state is off");
                bluetoothStatus = 0;
            }
        } catch (RuntimeException e) {
            if (e instanceof BleNotAvailableException) {
                MessageBroadcaster.broadcast(MibeFenError.BLE_NOT_AVAILABLE, context, "No BLE hardware");
            }
            bluetoothStatus = 0;
        }

        // From here on, stopMibeFen sees PREPARING and skips its stop log entry.
        setState(MibeFenState.PREPARING);

        // Default ACTIVE to true if parameter not provided
        final boolean active = args.length > 0 ? args[0] : true;
        // The ticket, active flag and session id are written before the remaining checks, so they
        // stay set even when a later check ends the start through stopMibeFen.
        PluginState flowState = PluginState.getInstance();
        flowState.ticket = ticket;
        flowState.active = active;
        flowState.resetSession();
        flowState.sessionId = UUID.randomUUID().toString();

        DataLogger logger = DataLogger.getInstance();
        // The start entry is built by hand so that it carries the ticket details. It is queued in
        // pendingLogs rather than sent here.
        if (logger.isLoggable(LogLevel.INFO)) {
            try {
                logger.refreshState();
                InfoEvent event = InfoEvent.START_MOBILE_FLOW;
                LogDto dto = new LogDto(logger.createPhone(),
                        logger.createEventWithDetails(event.getLogLevel(),
                                event.getFormattedString() + " | ticket.id: " + ticket.getBarcode(), null, null, null));
                dto.setTicket(DataLogger.toTicketDto(ticket, logger.pluginState.getInitParameters().getCompanies()));
                logger.pendingLogs.add(dto);
            } catch (Exception e) {
                // a failed log entry must not stop the flow
            }
        }
        flowState.proximitySensor.startListening(MibeFenPlugin.getContext());

        final InitParameterDto initParams = PluginState.getInstance().getInitParameters(MibeFenPlugin.getContext());
        // Polls the log level of the parameters just loaded.
        flowState.startLogLevelPolling();
        // If the plugin is outdated, the flow stops while the state is still PREPARING, so no stop
        // entry is logged.
        if (SystemCheckService.getInstance().checkDeprecation(initParams, MibeFenPlugin.getContext())) {
            MessageBroadcaster.broadcast(MibeFenError.PLUGIN_OUTDATED, MibeFenPlugin.getContext(), "Plugin outdated.");
            stopMibeFen();
            return Optional.empty();
        }

        // Check whether the feature is enabled for this token
        if (!initialize()) {
            // initialize broadcasts nothing, so this failure shows up only as the empty result.
            stopMibeFen();
            return Optional.empty();
        }

        if (DataHolder.instance == null) {
            DataHolder.instance = new DataHolder();
        }
        Context checkContext = MibeFenPlugin.getContext();
        LocationManager locationManager = (LocationManager) checkContext.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            // treated as disabled location services
        }
        // Checks run in priority order and only the first failing one is broadcast. Every failure
        // falls through to stopMibeFen below.
        if (!gpsEnabled) {
            // Example: with location off and a permission also missing, only
            // LOCATION_SERVICES_DISABLED is broadcast.
            MessageBroadcaster.broadcast(MibeFenError.LOCATION_SERVICES_DISABLED, checkContext);
        } else if (!((PowerManager) checkContext.getApplicationContext().getSystemService(Context.POWER_SERVICE))
                .isIgnoringBatteryOptimizations(checkContext.getPackageName())) {
            MessageBroadcaster.broadcast(MibeFenError.BATTERY_OPTIMIZATION_ACTIVE, checkContext);
        } else if (ContextCompat.checkSelfPermission(checkContext, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(checkContext, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            // This fails only when both fine and coarse location are denied; granting either one
            // is enough.
            MessageBroadcaster.broadcast(MibeFenError.LOCATION_PERMISSION_MISSING, checkContext);
        } else if (ContextCompat.checkSelfPermission(checkContext, "android.permission.BLUETOOTH_ADMIN") != PackageManager.PERMISSION_GRANTED) {
            MessageBroadcaster.broadcast(MibeFenError.BLUETOOTH_PERMISSION_MISSING, checkContext);
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R
                && ContextCompat.checkSelfPermission(checkContext, "android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED) {
            // BLUETOOTH_SCAN exists from API 31 on, so it is checked only above R. Both Bluetooth
            // permission failures share one error.
            MessageBroadcaster.broadcast(MibeFenError.BLUETOOTH_PERMISSION_MISSING, checkContext);
        } else if (bluetoothStatus != 0) {
            //check if bluetooth is active again -> prevent mf start on disabled bluetooth
            scheduleScan(MibeFenPlugin.getContext());
            // The scan start is only scheduled at this point, so success is logged and returned
            // before the service actually starts.
            DataLogger.getInstance().logLoggable(InfoEvent.START_MOBILE_FLOW_SUCCEEDED, "ticket.id: " + ticket.getBarcode());

            PluginState pluginState = PluginState.getInstance();
            // An empty id is replaced by a fresh random one, so the caller never receives an empty
            // session id.
            if (pluginState.sessionId.equals("")) {
               pluginState.sessionId = UUID.randomUUID().toString();
            }
            return Optional.of(pluginState.sessionId);
        }

        // Reached by every failed check above and by bluetoothStatus 0, whose broadcast, if any,
        // was already sent during the Bluetooth check.
        stopMibeFen();
        return Optional.empty();
    }
}
