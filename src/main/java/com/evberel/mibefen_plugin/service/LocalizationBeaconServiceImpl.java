package com.evberel.mibefen_plugin.service;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import app.gate.AbstractGate;
import app.gate.GateBeacon;
import app.gate.RssiGate;

import app.ble.DataLogger;
import app.ble.GateRegistry;
import app.ble.MessageBroadcaster;
import app.ble.PluginState;
import app.ble.SettingsProvider;
import app.ble.HyloGattConnectionService;
import app.ble.WakeLockManager;

import obmelia.model.BluetoothStateReceiver;
import obmelia.model.ModeChangeReceiver;

import app.util.TagFilter;

import com.evberel.corealgorithm.model.BeaconValue;
import com.evberel.mibefen_plugin.MibeFenPlugin;
import com.evberel.mibefen_plugin.enums.GateType;
import com.evberel.mibefen_plugin.enums.LogLevel;
import com.evberel.mibefen_plugin.enums.MibeFenState;

import java.math.BigInteger;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.scanner.ScanFilterUtils;

/**
 * Foreground service that ranges BLE beacons using the AltBeacon library.
 *
 * <p>
 * V3 gate beacons are fed into the gate algorithm of the matching gate; GATT beacons are used to
 * assign gate types to known gates.
 * </p>
 */
public class LocalizationBeaconServiceImpl extends Service implements RangeNotifier {
    /** AltBeacon library manager for beacon ranging. */
    public BeaconManager beaconManager;

    /** Handler for running the beacon watchdog on the main looper. */
    public Handler handler;

    /** Periodic check whether beacons are still being received. */
    public Runnable beaconWatchdog;

    /** Plugin notification contents shown while the foreground service is running. */
    public Notification notification;

    /** Region for GATT beacon detection. */
    public Region gattBeaconRegion;

    /** Region for V3 gate 1. */
    public Region evberelRegion1;

    /** Region for V3 gate 2. */
    public Region evberelRegion2;

    /** Region for V3 gate 3. */
    public Region evberelRegion3;

    /** Region for V3 gate 4. */
    public Region evberelRegion4;

    /** Region for V3 gate 5. */
    public Region evberelRegion5;

    /** Region for V3 gate 6. */
    public Region evberelRegion6;

    /** Flag indicating whether beacon ranging has been started. */
    public boolean rangingStarted = false;

    /** True when no beacons have been received for at least WATCHDOG_DELAY_MS. */
    public boolean beaconsMissing = false;

    /** Timestamp (ms) of the most recently received beacon of any type. */
    public long lastBeaconTime = System.currentTimeMillis();

    /** Watchdog period in milliseconds. */
    private static final long WATCHDOG_DELAY_MS = 3000L;

    /** ExecutorService for processing beacon callbacks off the main thread. */
    public final ExecutorService executor = Executors.newFixedThreadPool(3);

    /** Tag filter for logging. */
    public final TagFilter log = TagFilter.of("LocalizationBeaconServiceImpl");

    /** Application settings provider singleton. */
    public final SettingsProvider settings = SettingsProvider.getInstance();

    public final WakeLockManager wakeLockManager = WakeLockManager.getInstance();

    public final ModeChangeReceiver modeReceiver = new ModeChangeReceiver();
    public final BluetoothStateReceiver stateReceiver = new BluetoothStateReceiver(this);

    public static void processBeacons(Collection<Beacon> beacons) {
        beacons.forEach(LocalizationBeaconServiceImpl::applyGateType);
    }

    /**
     * Same content as the notification built in onCreate, except that the title and message are
     * resolved with the service as context.
     */
    public final Notification buildReadyNotification() {
        return settings.buildNotification(
                getApplicationContext(),
                PluginState.getInstance().getNotificationContents().getNotificationTitleMibefenReady(this),
                PluginState.getInstance().getNotificationContents().getNotificationMessageMibefenReady(this),
                Color.BLACK,
                PluginState.getInstance().getNotificationContents().getClickDestination()
        );
    }

    /**
     * Shown in red while Bluetooth is off.
     */
    public final Notification buildNotReadyNotification() {
        return settings.buildNotification(this, PluginState.getInstance().getNotificationContents().getNotificationTitleMibefenNotReady(), PluginState.getInstance().getNotificationContents().getNotificationMessageMibefenNotReady(), Color.RED, PluginState.getInstance().getNotificationContents().getClickDestination());
    }

    /**
     * Called by the beacon manager with the beacons ranged in a region.
     *
     * @param collection - Collection of detected beacons.
     * @param region     - Reference to region.
     */
    @Override
    public final void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
        // An empty ranging cycle does not refresh lastBeaconTime, so regions that report nothing
        // count toward the watchdog timeout.
        if (!collection.isEmpty()) {
            lastBeaconTime = System.currentTimeMillis();

            switch (region.getUniqueId()) {
                case "EVBEREL_V3_1":
                case "EVBEREL_V3_2":
                case "EVBEREL_V3_3":
                case "EVBEREL_V3_4":
                case "EVBEREL_V3_5":
                case "EVBEREL_V3_6":
                    List<GateBeacon> gateBeacons = wrapBeacons(collection);
                    for (GateBeacon gateBeacon : gateBeacons) {

                        GateRegistry gateRegistry = GateRegistry.getInstance();

                        MibeFenPlugin.getContext();

                        // 16th hex digit of ID1
                        int antennaNumber = Integer.parseInt(new BigInteger(gateBeacon.getId1().toString().replace("-", "")
                                .substring(15, 16), 16).toString(10));

                        // For a beacon in region EVBEREL_V3_n, ID1 is that region's UUID, so the
                        // dash-free digit at index 15 read above is n: for EVBEREL_V3_1,
                        // "41a0961785044111..." gives 1. That value is passed to insertBeacons
                        // with each sample.
                        String id3AsString = gateBeacon.getId3().toString();

                        // Padding to 16 binary digits and parsing back leaves the value unchanged,
                        // so the net effect is a canonical base-10 string: "0042" becomes "42",
                        // and "5" stays "5". Values wider than 16 bits are kept whole, and
                        // non-decimal text throws NumberFormatException.
                        String id2AsString = gateBeacon.getId2().toString();
                        BigInteger id2 = new BigInteger(id2AsString, 10);
                        String id2Bits = id2.toString(2);
                        String paddedBits = id2Bits;
                        while (paddedBits.length() < 16) {
                            paddedBits = "0" + paddedBits;
                        }
                        id2Bits = paddedBits;

                        BigInteger id3 = new BigInteger(id3AsString, 10);
                        String id3Bits = id3.toString(2);
                        paddedBits = id3Bits;
                        while (paddedBits.length() < 16) {
                            paddedBits = "0" + paddedBits;
                        }
                        id3Bits = paddedBits;

                        id3AsString = new BigInteger(id3Bits, 2).toString(10);
                        id2AsString = new BigInteger(id2Bits, 2).toString(10);
                        // ID3 is passed before ID2, the same order applyGateType uses with device
                        // before processing.
                        RssiGate algorithmGate = (RssiGate) gateRegistry.findGate(gateBeacon.gateType, id3AsString, id2AsString);

                        // a non-negative RSSI is invalid and is not pushed into the algorithm
                        if (algorithmGate != null) {
                            if (gateBeacon.getRssi() < 0) {
                                algorithmGate.rssiAlgorithm.insertBeacons(new BeaconValue(gateBeacon.getRssi(), gateBeacon.getFirstCycleDetectionTimestamp()), antennaNumber);
                                algorithmGate.primaryId = gateBeacon.getId2().toString();
                                algorithmGate.secondaryId = gateBeacon.getId3().toString();
                            }

                            // This runs even when the current beacon was rejected, so a result may
                            // come from earlier samples.
                            algorithmGate.rssiAlgorithm.calculate();

                            // Marks the gate active and registers it under
                            // "processingId-deviceId", the key getRequest(company, device) reads,
                            // for example "18-52". A later result for the
                            // same key replaces the entry. The lock covers only these two writes.
                            if (algorithmGate.rssiAlgorithm.getResult()) {
                                PluginState stateHolder = algorithmGate.rssiStore;
                                synchronized (stateHolder) {
                                    stateHolder.fallbackRequest = algorithmGate;
                                    String key = algorithmGate.readerId + "-" + algorithmGate.readerName;
                                    stateHolder.requests.put(key, algorithmGate);
                                }
                            }

                            // Transmission happens outside the lock, once for every beacon whose
                            // calculation yields a result. It uses the ID2 and ID3 strings as
                            // received, not the normalized ones.
                            if (algorithmGate.rssiAlgorithm.getResult()) {
                                String barcode = algorithmGate.store.ticket.getBarcode();
                                HyloGattConnectionService.INSTANCE.triggerGateAccess(algorithmGate.primaryId, algorithmGate.secondaryId,
                                        barcode);
                            }
                        }
                    }
                    break;
                case "GATT_BEACON_REGION_ID":
                    // GATT beacons only update gate types and run on the three-thread pool. V3
                    // beacons are handled inline, so their samples reach the algorithm in callback
                    // order.
                    executor.execute(() -> {
                        processBeacons(collection);
                    });
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        // Register receivers for Bluetooth state and location mode changes
        registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        registerReceiver(modeReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION));

        notification = settings.buildNotification(getApplicationContext(),
                PluginState.getInstance().getNotificationContents().getNotificationTitleMibefenReady(getApplicationContext()),
                PluginState.getInstance().getNotificationContents().getNotificationMessageMibefenReady(getApplicationContext()),
                Color.BLACK,
                PluginState.getInstance().getNotificationContents().getClickDestination()
        );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // showForegroundNotification uses the same id, hashCode(), so later calls replace this
            // notification. The three-argument overload exists only from Android Q.
            startForeground(hashCode(), notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(hashCode(), notification);
        }
        // The handler is created on the thread running onCreate, the main thread, so the watchdog
        // runs there.
        handler = new Handler();
        beaconWatchdog = () -> {
            // Logs only on transitions, so a long gap produces one warning instead of one per
            // period. The check reschedules itself every 3000 ms until it is removed in onDestroy.
            boolean currentlyMissing = System.currentTimeMillis() - lastBeaconTime >= WATCHDOG_DELAY_MS;
            if (currentlyMissing && !beaconsMissing) {
                DataLogger.getInstance().logWithRequest(LogLevel.WARNING, "Not receiving beacons", null);
                beaconsMissing = true;
            } else if (!currentlyMissing && beaconsMissing) {
                DataLogger.getInstance().logWithRequest(LogLevel.WARNING, "Receiving beacons again", null);
                beaconsMissing = false;
            }
            handler.postDelayed(beaconWatchdog, WATCHDOG_DELAY_MS);
        };
    }

    /**
     * Called on service stop.
     */
    @Override
    public final void onDestroy() {
        try {
            unregisterReceiver(stateReceiver);
        } catch (Exception e) {
            // receiver was not registered
        }
        try {
            unregisterReceiver(modeReceiver);
        } catch (Exception e) {
            // receiver was not registered
        }
        // beaconManager stays null if no start command was handled.
        if (beaconManager != null) {
            beaconManager.removeRangeNotifier(this);
            beaconManager.stopRangingBeacons(gattBeaconRegion);
            beaconManager.stopRangingBeacons(evberelRegion1);
            beaconManager.stopRangingBeacons(evberelRegion2);
            beaconManager.stopRangingBeacons(evberelRegion3);
            beaconManager.stopRangingBeacons(evberelRegion4);
            beaconManager.stopRangingBeacons(evberelRegion5);
            beaconManager.stopRangingBeacons(evberelRegion6);
        }
        rangingStarted = false;
        if (handler != null) {
            handler.removeCallbacks(beaconWatchdog);
        }
        if (wakeLockManager != null && wakeLockManager.wakeLock != null && wakeLockManager.wakeLock.isHeld()) {
            wakeLockManager.wakeLock.release();
        }
        executor.shutdown();

        // Gates are dropped and the state is reported as OFF before the framework tears the
        // service down.
        GateRegistry.getInstance().clear();
        PluginState.getInstance().state = MibeFenState.OFF;
        super.onDestroy();
    }

    /**
     * Called on each start request.
     *
     * @param intent  - Intent from caller.
     * @param flags   - Flags.
     * @param startId - Start ID.
     * @return - Service lifecycle handling.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The manager is set up once per service instance. Later start commands reuse it and do
        // not restart the watchdog or take the wake lock again.
        if (beaconManager == null) {
            try {
                beaconManager = BeaconManager.getInstanceForApplication(this);
                // Removes the library's default parsers so only the two layouts below are matched.
                beaconManager.getBeaconParsers().clear();

                // Declares three identifiers of 16, 2 and 2 bytes after a fixed two-byte match at
                // offset 2, plus a one-byte power field at offset 24.
                BeaconParser manufacturerBeacon = new BeaconParser()
                        .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
                manufacturerBeacon.setHardwareAssistManufacturerCodes(new int[]{0x004c});
                manufacturerBeacon.setAllowPduOverflow(true);

                // ID2 spans bytes 2-5, four bytes, which is what the eight-digit check in
                // applyGateType expects. ID3 is bytes 6-7.
                BeaconParser serviceDataBeacon = new BeaconParser()
                        .setBeaconLayout("m:0-1=8504,i:0-1,i:2-5,i:6-7");
                serviceDataBeacon.setAllowPduOverflow(true);

                beaconManager.getBeaconParsers().add(manufacturerBeacon);
                beaconManager.getBeaconParsers().add(serviceDataBeacon);

                // short scanning and resting cycles
                beaconManager.setForegroundScanPeriod(250L);
                // One cycle is 250 ms of scanning plus 50 ms of rest, 300 ms in all. The 3000 ms
                // watchdog therefore reports after about ten empty cycles.
                beaconManager.setForegroundBetweenScanPeriod(50L);

                // Background uses the same timings, so ranging does not slow down when the app
                // leaves the foreground.
                beaconManager.setBackgroundScanPeriod(250L);
                beaconManager.setBackgroundBetweenScanPeriod(50L);
                beaconManager.updateScanPeriods();

                // Beacons with equal identifiers but different hardware addresses are reported as
                // separate beacons.
                Beacon.setHardwareEqualityEnforced(true);
                // The library rejects this setting while a consumer is bound.
                if (!beaconManager.isAnyConsumerBound()) {
                    beaconManager.setEnableScheduledScanJobs(false);
                }
                ScanFilterUtils scanFilterUtils = new ScanFilterUtils();
                scanFilterUtils.createScanFiltersForBeaconParsers(beaconManager.getBeaconParsers());
                beaconManager.applySettings();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // handler was created in onCreate, which always runs before the first onStartCommand.
            handler.post(beaconWatchdog);
            wakeLockManager.acquireWakeLock(this);
        }

        if (intent != null) {
            boolean stopRequested = intent.getBooleanExtra("stop", false);

            boolean hasNotificationUpdateExtra = intent.hasExtra("EXTRA_KEY_UPDATE_NOTIFICATION_CONTENTS");

            // A stop request wins over a notification update.
            if (hasNotificationUpdateExtra && !stopRequested) {
                BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                if (adapter.getState() == BluetoothAdapter.STATE_ON) {
                    showForegroundNotification(buildReadyNotification());
                } else {
                    showForegroundNotification(buildNotReadyNotification());
                }
            }

            // Returns before ranging is started.
            if (stopRequested) {
                stopForeground(true);
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        // rangingStarted keeps repeated start commands from adding this notifier and the regions a
        // second time.
        if (!beaconManager.isAnyConsumerBound() && !rangingStarted) {
            rangingStarted = true;
            beaconManager.addRangeNotifier(this);
            startRanging();
        }

        // The system will not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Wraps raw beacons as gate beacons. The gate type is not known yet.
     *
     * @param beacons - Collection of detected raw beacons.
     * @return - List of wrapped beacons with unknown gate type.
     */
    public static List<GateBeacon> wrapBeacons(Collection<Beacon> beacons) {
        // The gate type starts as UNKNOWN and is passed unchanged to findGate in the V3 path.
        return beacons.stream().map(beacon -> new GateBeacon(beacon, GateType.UNKNOWN)).collect(Collectors.toList());
    }

    /**
     * Starting ranging triggered from starting service.
     */
    public final void startRanging() {
        gattBeaconRegion = new Region("GATT_BEACON_REGION_ID", Identifier.parse("0x8504"), null, null);

        // Regions 1 to 6 differ only in the digit at dash-free index 15, which
        // didRangeBeaconsInRegion reads back.
        evberelRegion1 = new Region("EVBEREL_V3_1", Identifier.fromUuid(UUID.fromString("41a09617-8504-4111-a771-077d42ed5bc5")), null, null);
        evberelRegion2 = new Region("EVBEREL_V3_2", Identifier.fromUuid(UUID.fromString("41a09617-8504-4112-a771-077d42ed5bc5")), null, null);

        evberelRegion3 = new Region("EVBEREL_V3_3", Identifier.fromUuid(UUID.fromString("41a09617-8504-4113-a771-077d42ed5bc5")), null, null);
        evberelRegion4 = new Region("EVBEREL_V3_4", Identifier.fromUuid(UUID.fromString("41a09617-8504-4114-a771-077d42ed5bc5")), null, null);
        evberelRegion5 = new Region("EVBEREL_V3_5", Identifier.fromUuid(UUID.fromString("41a09617-8504-4115-a771-077d42ed5bc5")), null, null);
        evberelRegion6 = new Region("EVBEREL_V3_6", Identifier.fromUuid(UUID.fromString("41a09617-8504-4116-a771-077d42ed5bc5")), null, null);

        beaconManager.startRangingBeacons(gattBeaconRegion);
        beaconManager.startRangingBeacons(evberelRegion1);
        beaconManager.startRangingBeacons(evberelRegion2);
        beaconManager.startRangingBeacons(evberelRegion3);
        beaconManager.startRangingBeacons(evberelRegion4);
        beaconManager.startRangingBeacons(evberelRegion5);
        beaconManager.startRangingBeacons(evberelRegion6);

        // An algorithm parameter id of -1 is reported as RUNNING_WITH_ISSUES instead of RUNNING.
        MessageBroadcaster.broadcast(
                PluginState.getInstance().getInitParameters().getAlgorithmParameter().algorithmParameterId == -1L ?
                        MibeFenState.RUNNING_WITH_ISSUES : MibeFenState.RUNNING,
                this, "BT GATT Scan started");
    }

    /**
     * Applies the gate type encoded in the last byte of ID3 to the gate identified by ID2.
     *
     * @param beacon - Beacon to be processed.
     */
    public static void applyGateType(Beacon beacon) {
        byte[] id3bytes = beacon.getId3().toByteArray();

        // An empty ID3 leaves every gate unchanged.
        if (id3bytes.length == 0) {
            return;
        }

        // This is the last byte of ID3. Java bytes are signed, so 0x80 to 0xFF arrive as -128 to
        // -1.
        GateType gateType = GateType.fromIntId(id3bytes[id3bytes.length - 1]);
        // toHexString prefixes "0x", which is dropped here. Eight digits means the four ID2 bytes
        // of the service-data layout: "0x00120034" gives processing 18 from the upper half and
        // device 52 from the lower half.
        String id2 = beacon.getId2().toHexString().substring(2);

        if (id2.length() == 8) {
            int processing = Integer.parseInt(id2.substring(0, 4), 16);
            int device = Integer.parseInt(id2.substring(4), 16);
            AbstractGate gate = GateRegistry.getInstance().findGate(null, String.valueOf(device), String.valueOf(processing));
            if (gate != null) {
                gate.gateType = gateType;
            }
        }
    }

    public final void showForegroundNotification(Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(hashCode(), notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(hashCode(), notification);
        }
    }

    /**
     * Binding is not supported.
     *
     * @param intent - Intent from caller.
     * @return - Always null.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
