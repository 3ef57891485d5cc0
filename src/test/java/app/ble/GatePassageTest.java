/*
 * Robolectric tests of the gate passage. Setup fills PluginState the way a finished startFlow
 * would, starts the beacon service by hand, and feeds built beacons straight into the AltBeacon
 * range notifiers. The tests then check what GateDevice records per reader (tickets, connections,
 * closes) and what the listeners receive. HyloGattConnectionService,
 * Hylo3ManagerImpl.defaultInstance, GateRegistry and TimeoutScheduler are process-wide, so setup
 * and teardown reset them around every test.
 */
package app.ble;

import static com.evberel.mibefen_plugin.PluginTestSupport.context;
import static com.evberel.mibefen_plugin.PluginTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.GateDevice.evaluation;
import static standin.GateDevice.status;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import app.mibefen.MibeFenManager;
import app.util.TicketCodec;

import com.evberel.mibefen_plugin.MibeFenPlugin;
import com.evberel.mibefen_plugin.PluginTestSupport;
import com.evberel.mibefen_plugin.enums.MibeFenError;
import com.evberel.mibefen_plugin.enums.MibeFenEvent;
import com.evberel.mibefen_plugin.enums.MibeFenState;
import com.evberel.mibefen_plugin.object.dto.logging.ReaderEvaluation;
import com.evberel.mibefen_plugin.object.dto.logging.ReaderEvaluationResult;
import com.evberel.mibefen_plugin.object.dto.parameter.InitParameterDto;
import com.evberel.mibefen_plugin.service.LocalizationBeaconServiceImpl;
import com.google.gson.Gson;

import gate.GateAntennaId;
import gate.SendTicketData;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import obmelia.model.Hylo3Input;
import obmelia.model.Hylo3Parameter;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import standin.GateDevice;

/** The gate passage: beacons ranged near a gate, the ticket sent to the gate's stand-in, its answers. */
@RunWith(RobolectricTestRunner.class)
public class GatePassageTest {

    /**
     * These four reader ids are where GateDevice records traffic for gate 10/255; several tests
     * expect all of them to be reached.
     */
    private static final List<String> READERS = List.of("18", "19", "20", "22");

    private PluginTestSupport listeners;
    private ServiceController<LocalizationBeaconServiceImpl> service;
    private GateDevice gate;
    private HyloGattConnectionService gatt;

    @Before
    public void startTheFlow() throws Exception {
        // The returned object collects the events and errors reported to the plugin's callbacks.
        listeners = PluginTestSupport.init("token");
        Application app = (Application) context();
        // Sets the shadow adapter's state to on.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setState(BluetoothAdapter.STATE_ON);
        // what startFlow has set up once its checks passed
        PluginState state = PluginState.getInstance();
        // The ticket id 4711 is the one every test expects in GateDevice.Ticket.
        state.ticket = PluginTestSupport.ticket("4711", "PS-1");
        state.active = true;
        // Gson sets only the fields named in this JSON literal.
        state.initParameters = new Gson().fromJson("{\"algorithmParameter\":{\"algorithmParameterId\":3,\"evaluationThreshold\":-60,"
                + "\"disconnectThreshold\":-80,\"threshold\":-60},\"connectionParameter\":{\"reconnectionTimeout\":5},\"phoneDetails\":{\"categoryId\":1}}", InitParameterDto.class);
        gatt = HyloGattConnectionService.INSTANCE;
        // the connection service and its HyLo-3 manager are built once per process, with the plugin state of then
        set(gatt, "pluginStateService", state);
        set(Hylo3ManagerImpl.defaultInstance, "pluginStateService", state);
        // Drops gates registered by an earlier test in this process.
        GateRegistry.getInstance().clear();
        MibeFenManager.instance.setState(MibeFenState.PREPARING);
        MibeFenManager.instance.startBeaconService();
        // Robolectric only records the start request made by startBeaconService. This line takes
        // that recorded intent and drives the service's create and startCommand itself.
        service = Robolectric.buildService(LocalizationBeaconServiceImpl.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The main gate, company 10 and device 255, which nearTheGate ranges. It is given the
        // manager's gateDevices.
        gate = new GateDevice("10", "255", gatt.sdGattManager.gateDevices);
    }

    @After
    public void stopTheFlow() throws Exception {
        // Stops only if the test left the plugin running, and destroys the service only in that
        // case.
        if (MibeFenPlugin.getMibeFenState() != MibeFenState.OFF) {
            MibeFenPlugin.stopMibeFen();
            service.destroy();
        }
        // Waits for all antennas of gate 10/255 to be free so late work does not reach the next
        // test, and closes the device even if the wait fails.
        try {
            await(this::allAntennasFree);
        } finally {
            gate.close();
        }
        // the timers and the cool-down are process-wide too
        new ArrayList<>(TimeoutScheduler.futureMap.keySet()).forEach(TimeoutScheduler.INSTANCE::cancelTimeout);
        set(gatt, "acceptingTickets", true);
    }

    @Test
    public void strongBeaconsOfThreeAntennasSendTheTicketOnceToThatGate() throws Exception {
        // Gate 256 is seen by all three antennas but only at -70. Gate 257 is seen at -45 by
        // antennas 1 and 2 but at -99 by antenna 3. Only 255 is at -45 on all three, so only 255
        // may be connected.
        try (GateDevice weak = new GateDevice("10", "256", gatt.sdGattManager.gateDevices);
             GateDevice few = new GateDevice("10", "257", gatt.sdGattManager.gateDevices)) {
            for (int antenna = 1; antenna <= 3; antenna++) {
                range(antenna, "10", "256", -70);
                range(antenna, "10", "257", antenna < 3 ? -45 : -99);
                range(antenna, "10", "255", -45);
            }
            await(() -> READERS.stream().allMatch(reader -> gate.tickets(reader).size() == 1));
            // A second trigger during the open passage must not send again. After 300 ms, each
            // reader still holds the single ticket (4711, 0) and one connection.
            nearTheGate();
            Thread.sleep(300);
            for (String reader : READERS) {
                assertEquals(List.of(new GateDevice.Ticket("4711", 0)), gate.tickets(reader));
                assertEquals(1, gate.connections(reader));
                assertEquals(0, weak.connections(reader) + few.connections(reader));
            }
        }
    }

    @Test
    public void aPassageIsReportedAndClosedAndTheGateOpensAgainAfterItsCoolDown() throws Exception {
        // The scripted answers on reader 19 must produce exactly these three events, in this
        // order.
        gate.answer("19", status(1), evaluation(0, 0), status(13), status(12));
        nearTheGate();
        await(() -> listeners.events.size() == 3);
        assertEquals(List.of(MibeFenEvent.TICKET_VALID, MibeFenEvent.TICKET_PASSED, MibeFenEvent.GATE_ACCESS_COMPLETED), listeners.events);
        await(() -> READERS.stream().allMatch(reader -> gate.closes(reader) >= 1));

        // These are the baselines. A trigger right after completion must not add a connection;
        // after 5 s more, the same trigger must bring a new ticket.
        int connections = gate.connections("19");
        int tickets = gate.tickets("19").size();
        nearTheGate();
        Thread.sleep(300);
        assertEquals(connections, gate.connections("19"));
        Thread.sleep(5000);
        nearTheGate();
        await(() -> gate.tickets("19").size() > tickets);
    }

    @Test
    public void aRefusalOfTheGateReachesTheErrorCallbackOncePerTrigger() throws Exception {
        // Readers 18 and 20 both send the same refusal. Only one error may reach the callback, and
        // no event.
        gate.answer("18", status(1), evaluation(1, 6));
        gate.answer("20", evaluation(1, 6));
        nearTheGate();
        await(() -> !listeners.errors.isEmpty());
        // The pause and idle give a late duplicate time to arrive before the assert.
        Thread.sleep(300);
        idle();
        assertEquals(List.of(MibeFenError.TICKET_CHECK_ERROR_EXPIRED), listeners.errors);
        assertEquals(List.of(), listeners.events);
    }

    @Test
    public void aTransmissionErrorOfTheGateReachesTheErrorCallbackAsSuch() throws Exception {
        // A single scripted answer on reader 19 must map to TICKET_TRANSMISSION_ERROR alone.
        gate.answer("19", status(10));
        nearTheGate();
        await(() -> !listeners.errors.isEmpty());
        Thread.sleep(300);
        idle();
        assertEquals(List.of(MibeFenError.TICKET_TRANSMISSION_ERROR), listeners.errors);
    }

    @Test
    public void withoutChallengeOrAnswerTheTimeoutsFreeTheAntennas() throws Exception {
        // With no challenge from the gate, the flow must time out and free every antenna on its
        // own.
        gate.setSendsChallenge(false);
        nearTheGate();
        await(() -> gate.connections("18") >= 1);
        // the challenge timeout closes the connections, so the next trigger connects again
        await(this::allAntennasFree);
        gate.setSendsChallenge(true);
        gate.answer("19", evaluation(0, 0), status(13));
        nearTheGate();
        await(() -> listeners.events.equals(List.of(MibeFenEvent.TICKET_VALID, MibeFenEvent.TICKET_PASSED)));
        // the passage is never completed: after the response timeout the antenna is free again
        await(() -> gatt.activeAntennaSet.isEmpty() && gatt.triggeredGates.isEmpty());
        // Baseline: after the passage that is never completed has timed out, a new trigger must
        // connect again, with the plugin still RUNNING and no error reported.
        int connections = gate.connections("18");
        nearTheGate();
        await(() -> gate.connections("18") > connections);
        assertEquals(MibeFenState.RUNNING, MibeFenPlugin.getMibeFenState());
        assertEquals(List.of(), listeners.errors);
    }

    @Test
    public void aGateThatStallsAfterValidTimesOutThePassageAndCanBeTriggeredAgain() throws Exception {
        // After the first answer the gate goes silent, leaving the passage open.
        gate.answer("19", evaluation(0, 0));
        nearTheGate();
        await(() -> listeners.events.equals(List.of(MibeFenEvent.TICKET_VALID)));
        int connections = gate.connections("18");
        // Waits past the passage timeout. PASSAGE_TIMEOUT must then be the only error, every
        // reader must be closed, and a later trigger must connect again.
        Thread.sleep(14000);
        await(() -> !listeners.errors.isEmpty());
        Thread.sleep(300);
        idle();
        assertEquals(List.of(MibeFenError.PASSAGE_TIMEOUT), listeners.errors);
        assertTrue(READERS.stream().allMatch(reader -> gate.closes(reader) >= 1));
        await(this::allAntennasFree);
        nearTheGate();
        await(() -> gate.connections("18") > connections);
    }

    @Test
    public void readingsThatTheHylo3RulesAcceptSendTheSecondTicket() throws Exception {
        // Three readers send three scripted evaluations each. The HyLo-3 rules must accept them
        // and send the ticket (4711, 1) to exactly one reader in total.
        gate.answer("18", evaluation(2, -70), evaluation(2, -70), evaluation(2, -70));
        gate.answer("20", evaluation(2, -50), evaluation(2, -50), evaluation(2, -50));
        gate.answer("22", evaluation(2, -80), evaluation(2, -80), evaluation(2, -80));
        nearTheGate();
        GateDevice.Ticket hylo3 = new GateDevice.Ticket("4711", 1);
        await(() -> READERS.stream().anyMatch(reader -> gate.tickets(reader).contains(hylo3)));
        Thread.sleep(300);
        assertEquals(1, READERS.stream().mapToLong(reader -> gate.tickets(reader).stream().filter(hylo3::equals).count()).sum());
    }

    @Test
    public void stoppingWhileConnectedClosesEveryConnection() throws Exception {
        nearTheGate();
        await(() -> READERS.stream().allMatch(reader -> gate.tickets(reader).size() == 1));
        // The state must be OFF as soon as stopMibeFen returns, since the assert follows at once.
        MibeFenPlugin.stopMibeFen();
        assertEquals(MibeFenState.OFF, MibeFenPlugin.getMibeFenState());
        await(() -> READERS.stream().allMatch(reader -> gate.closes(reader) == 1));
        service.destroy();
        // a service started again later must not get the beacons a second time through this one
        assertFalse(BeaconManager.getInstanceForApplication(context()).getRangingNotifiers().contains(service.get()));
    }

    @Test
    public void readingsOfOneGateEvaluatedOnSeveralThreadsAtOnceAreReadWhole() throws Exception {
        Hylo3ManagerImpl hylo3 = new Hylo3ManagerImpl(PluginState.getInstance());
        // maxRssi is -60 and every other limit is 0.
        Hylo3Parameter parameter = new Hylo3Parameter(0, -60, 0, 0, 0, 0, 0);
        List<Throwable> failures = new CopyOnWriteArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        Runnable readings = () -> {
            // Each thread stops at the 10 s deadline or at the first failure on any thread.
            // Because i starts at 1, i % 4 cycles through readers 19, 20, 22, 18.
            for (int i = 1; System.currentTimeMillis() < end && failures.isEmpty(); i++) {
                GateAntennaId antenna = new GateAntennaId("10", "255", READERS.get(i % 4));
                try {
                    hylo3.evaluate(new Hylo3Input(antenna, new ReaderEvaluation(-50, ReaderEvaluationResult.RSSI_EVALUATION_FAILED, System.currentTimeMillis())), parameter);
                } catch (RuntimeException e) {
                    failures.add(e);
                }
                // a passage ends every few readings
                if (i % 4 == 0) {
                    // Ends the passage after each reading of reader 18 (i = 4, 8, ...), so
                    // evaluations and passage ends interleave across the threads.
                    hylo3.endGatePassage(antenna);
                }
            }
        };
        List<Thread> threads = List.of(new Thread(readings), new Thread(readings), new Thread(readings));
        threads.forEach(Thread::start);
        for (Thread thread : threads) {
            thread.join();
        }
        // An empty list means no thread raised a RuntimeException.
        assertEquals(List.of(), failures);
    }

    @Test
    public void theTicketFrameEndsWithTheTriggerTimeAsHoursToMilliseconds() {
        // Trigger time 09:05:07 and 42,000,000 ns, which is 42 ms.
        SendTicketData data = new SendTicketData("10", "255", "18", 1, "4711", -60, -80, (byte) 0, LocalDate.now(), LocalTime.of(9, 5, 7, 42_000_000), 80);
        byte[] frame = TicketCodec.INSTANCE.buildTicket(data, new byte[4]);
        // The last four bytes, read big-endian, hold HHMMSSmmm as a number: 9·10^7 + 5·10^5 +
        // 7·10^3 + 42 = 90507042.
        assertEquals(90507042, ByteBuffer.wrap(frame, frame.length - 4, 4).getInt());
    }

    private boolean allAntennasFree() {
        // True once the manager reports every reader of gate 10/255 as available again.
        return READERS.stream().allMatch(reader -> gatt.sdGattManager.isAvailable("10", "255", reader));
    }

    /** One strong beacon from each of antennas 1 to 3 of the gate. */
    private static void nearTheGate() {
        for (int antenna = 1; antenna <= 3; antenna++) {
            // Sends -45 from antennas 1 to 3 of gate 10/255, the strong reading the first test
            // shows is enough to trigger.
            range(antenna, "10", "255", -45);
        }
    }

    /** Hands a beacon of the gate's antenna to the range notifiers, as AltBeacon does for its region. */
    private static void range(int antenna, String company, String device, int rssi) {
        // The antenna number becomes one digit of the UUID, so each antenna has its own UUID and
        // matching region.
        String uuid = "41a09617-8504-411" + antenna + "-a771-077d42ed5bc5";
        Beacon beacon = new Beacon.Builder().setId1(uuid).setId2(company).setId3(device).setRssi(rssi).build();
        // Stamps the beacon with the current time as its first detection.
        beacon.setFirstCycleDetectionTimestamp(System.currentTimeMillis());
        Region region = new Region("EVBEREL_V3_" + antenna, Identifier.parse(uuid), null, null);
        // Calls every registered notifier directly on the test thread instead of running a real
        // scan.
        for (RangeNotifier notifier : BeaconManager.getInstanceForApplication(context()).getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(List.of(beacon), region);
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times at 20 ms, about 20 s in total, running idle each time so posted
        // main-looper work proceeds. The assert then fails if the condition is still false.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there and not in a superclass.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
