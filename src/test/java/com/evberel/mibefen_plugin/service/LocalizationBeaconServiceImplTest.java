/*
 * Drives LocalizationBeaconServiceImpl through Robolectric's ServiceController rather than a real
 * service start, and checks how GateBeacon wrappers compare. The first test feeds each intent that
 * the plugin queues with startService into the controller by hand. The first start moves the state
 * to RUNNING with a ready notification. A second start shows updated notification contents. A stop
 * intent makes the service stop itself and end in OFF.
 */
package com.evberel.mibefen_plugin.service;

import static com.evberel.mibefen_plugin.PluginTestSupport.context;
import static com.evberel.mibefen_plugin.PluginTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.ble.PluginState;
import app.gate.GateBeacon;
import app.mibefen.MibeFenManager;

import com.evberel.mibefen_plugin.MibeFenPlugin;
import com.evberel.mibefen_plugin.PluginTestSupport;
import com.evberel.mibefen_plugin.enums.MibeFenState;
import com.evberel.mibefen_plugin.object.NotificationContents;
import com.evberel.mibefen_plugin.object.dto.parameter.InitParameterDto;
import com.google.gson.Gson;

import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class LocalizationBeaconServiceImplTest {

    @Test
    public void theFlowRunsTheServiceInTheForegroundUntilItIsStopped() throws Exception {
        PluginTestSupport listeners = PluginTestSupport.init("token");
        Application app = (Application) context();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter is put in STATE_ON through its shadow, so the service finds Bluetooth on.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // what startFlow has set up once its checks passed
        PluginState state = PluginState.getInstance();
        state.ticket = PluginTestSupport.ticket("4711", "PS-1");
        // Only algorithmParameterId is given; the other init parameters are left unset by Gson.
        state.initParameters = new Gson().fromJson("{\"algorithmParameter\":{\"algorithmParameterId\":3}}", InitParameterDto.class);
        MibeFenManager manager = MibeFenManager.instance;
        // PREPARING is set before the start, and the expected states below begin with it.
        manager.setState(MibeFenState.PREPARING);
        manager.startBeaconService();

        // startBeaconService only queued a start intent. The test takes it from the shadow
        // application and runs it through create and a first onStartCommand with start id 1.
        ServiceController<LocalizationBeaconServiceImpl> service = Robolectric
                .buildService(LocalizationBeaconServiceImpl.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idle();
        // Once the main looper has run, the state has moved on to RUNNING.
        assertEquals(List.of(MibeFenState.PREPARING, MibeFenState.RUNNING), listeners.states);
        Notification ready = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(com.evberel.mibefen_plugin.R.string.ready_for_action_title), ready.extras.getString(Notification.EXTRA_TITLE));

        // Updating the contents queues another start intent; delivering it with start id 2 changes
        // the foreground notification's title.
        MibeFenPlugin.updateNotificationContents(new NotificationContents(-1, "At the gate", "Walk on", "Not ready", "Turn on Bluetooth"));
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals("At the gate", shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        // The service is listed as running in the shadow ActivityManager before stopMibeFen.
        // stopMibeFen then queues an intent whose boolean extra stop is true.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LocalizationBeaconServiceImpl.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        MibeFenPlugin.stopMibeFen();
        Intent stop = shadowOf(app).getNextStartedService();
        assertTrue(stop.getBooleanExtra("stop", false));
        service.withIntent(stop).startCommand(0, 3);
        // The stop intent makes the service stop itself. The controller does not destroy it on its
        // own, so destroy is called next.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // OFF is reached once the service is destroyed, and by then the latest wake lock is no
        // longer held.
        assertEquals(List.of(MibeFenState.PREPARING, MibeFenState.RUNNING, MibeFenState.OFF), listeners.states);
        assertEquals(MibeFenState.OFF, MibeFenPlugin.getMibeFenState());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void gateBeaconsFirstSeenAtTheSameTimeCompareAsEqual() {
        // The same beacon is wrapped twice, so both wrappers share its first detection time of
        // 1000 and compareTo returns 0.
        Beacon beacon = new Beacon.Builder().setId1("41a09617-8504-4111-a771-077d42ed5bc5").setId2("10").setId3("255").setRssi(-45).build();
        beacon.setFirstCycleDetectionTimestamp(1000L);
        List<GateBeacon> beacons = LocalizationBeaconServiceImpl.wrapBeacons(List.of(beacon, beacon));
        assertEquals(0, beacons.get(0).compareTo(beacons.get(1)));
    }
}
