/*
 * Exercises the public MibeFenPlugin entry points on a Robolectric application. It covers the
 * guard on calls made before init, the token check, how broadcasts reach registered listeners, the
 * mock scenarios and the deprecation check. Most tests start from PluginTestSupport.init, which
 * drops the plugin's singletons and registers lists as listeners. The first test only resets, so
 * it can see an uninitialised plugin. Broadcast items reach the lists through the main looper, so
 * a test idles it before reading them.
 */
package com.evberel.mibefen_plugin;

import static com.evberel.mibefen_plugin.PluginTestSupport.context;
import static com.evberel.mibefen_plugin.PluginTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.ble.MessageBroadcaster;
import app.ble.PluginState;
import app.ble.SystemCheckService;

import com.evberel.mibefen_plugin.enums.MibeFenError;
import com.evberel.mibefen_plugin.enums.MibeFenEvent;
import com.evberel.mibefen_plugin.enums.MibeFenState;
import com.evberel.mibefen_plugin.mock.DelayConfig;
import com.evberel.mibefen_plugin.object.MibeFenTicket;
import com.evberel.mibefen_plugin.object.dto.parameter.InitParameterDto;
import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fenbevio.saalbachhinterglemm.R;

@RunWith(RobolectricTestRunner.class)
public class MibeFenPluginTest {

    @Test
    public void callsBeforeInitThrowAndGettersAnswerAfterIt() throws Exception {
        // Only a reset, without init, so the four calls below meet a plugin that was never
        // initialised.
        PluginTestSupport.reset();
        assertThrows(IllegalStateException.class, MibeFenPlugin::getPluginUUID);
        assertThrows(IllegalStateException.class, MibeFenPlugin::getMibeFenState);
        assertThrows(IllegalStateException.class, MibeFenPlugin::stopMibeFen);
        assertThrows(IllegalStateException.class, MibeFenPlugin::mock);

        MibeFenPlugin.init(context(), "token");
        String uuid = MibeFenPlugin.getPluginUUID();
        // The UUID stays the same across calls and is exactly the content of uuid.mibefen in the
        // cache directory.
        assertEquals(uuid, MibeFenPlugin.getPluginUUID());
        assertEquals(uuid, new String(Files.readAllBytes(new File(context().getCacheDir(), "uuid.mibefen").toPath())));
        assertEquals(MibeFenState.OFF, MibeFenPlugin.getMibeFenState());
        assertEquals("4.1.4", MibeFenPlugin.getPluginVersion());
        MibeFenTicket ticket = PluginTestSupport.ticket("4711", "PS-1");
        // A ticket's transfer info is its psnr.
        assertEquals("PS-1", MibeFenPlugin.getTicketTransferInfo(ticket));
        assertEquals(Optional.empty(), MibeFenPlugin.getActivatedTicket());
        // getActivatedTicket reads the ticket held in PluginState, so setting the field directly
        // is enough to activate one here.
        PluginState.getInstance().ticket = ticket;
        assertEquals(Optional.of(ticket), MibeFenPlugin.getActivatedTicket());
    }

    @Test
    public void theShippedTokenIsRefused() throws Exception {
        Context context = context();
        // Initialises with the token string from the app's own resources, which the plugin must
        // refuse.
        PluginTestSupport listeners = PluginTestSupport.init(context.getString(R.string.mibeFenAuthorizationToken));

        // isPhoneSupported answers false and broadcasts nothing, since only the downloadTicket
        // error shows up after idle().
        assertFalse(MibeFenPlugin.isPhoneSupported());
        assertEquals(Optional.empty(), MibeFenPlugin.downloadTicket("https://localhost/ticket"));
        idle();
        assertEquals(List.of(MibeFenError.INVALID_MIBEFEN_TOKEN), listeners.errors);

        assertEquals(Optional.empty(), MibeFenPlugin.startMibeFen(PluginTestSupport.ticket("4711", "PS-1"), true));
        // No idle() runs before this check, so the second error is already in the list when
        // startMibeFen returns.
        assertEquals(List.of(MibeFenError.INVALID_MIBEFEN_TOKEN, MibeFenError.INVALID_MIBEFEN_TOKEN), listeners.errors);
        assertEquals(MibeFenState.OFF, MibeFenPlugin.getMibeFenState());
    }

    @Test
    public void broadcastsReachTheListenersUntilTheyAreRemoved() throws Exception {
        PluginTestSupport listeners = PluginTestSupport.init("token");
        Context context = context();

        // One item of each kind; each one lands only in the list for its type.
        MessageBroadcaster.broadcast(MibeFenError.TICKET_INVALID, context);
        MessageBroadcaster.broadcast(MibeFenEvent.TICKET_PASSED, context);
        MessageBroadcaster.broadcast(MibeFenState.RUNNING, context);
        idle();
        assertEquals(List.of(MibeFenError.TICKET_INVALID), listeners.errors);
        assertEquals(List.of(MibeFenEvent.TICKET_PASSED), listeners.events);
        assertEquals(List.of(MibeFenState.RUNNING), listeners.states);

        // After removeListeners, the same kinds of broadcast leave all three lists as they were.
        MibeFenPlugin.removeListeners();
        MessageBroadcaster.broadcast(MibeFenError.DEVICE_OFFLINE, context);
        MessageBroadcaster.broadcast(MibeFenEvent.GATE_ACCESS_COMPLETED, context);
        MessageBroadcaster.broadcast(MibeFenState.OFF, context);
        idle();
        assertEquals(List.of(MibeFenError.TICKET_INVALID), listeners.errors);
        assertEquals(List.of(MibeFenEvent.TICKET_PASSED), listeners.events);
        assertEquals(List.of(MibeFenState.RUNNING), listeners.states);
        assertEquals(MibeFenState.OFF, MibeFenPlugin.getMibeFenState());
    }

    @Test
    public void mockScenariosDeliverTheirItemsInOrder() throws Exception {
        PluginTestSupport listeners = PluginTestSupport.init("token");
        // Every step is cut to 5 ms so that both scenarios finish well within the polling loop
        // below.
        DelayConfig delays = new DelayConfig();
        delays.setDelayBeforeOff(Duration.ofMillis(5));
        delays.setDelayBeforePreparing(Duration.ofMillis(5));
        delays.setDelayBeforeRunning(Duration.ofMillis(5));
        delays.setDelayBeforeTicketPassed(Duration.ofMillis(5));
        delays.setDelayBeforeTicketValid(Duration.ofMillis(5));
        delays.setDelayBeforeGateAccessCompleted(Duration.ofMillis(5));
        delays.setDelayBeforeTicketInvalid(Duration.ofMillis(5));

        MibeFenPlugin.mock().fullLifecycleWithPassage(delays);
        MibeFenPlugin.mock().ticketInvalid(delays);
        // Polls for up to 200 rounds of 10 ms, about 2 s, and idles the main looper each round so
        // delayed items are delivered. It stops at the first error.
        for (int i = 0; i < 200 && listeners.errors.isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
        // The loop ends at the first error, so these checks pass only if every item of the
        // lifecycle scenario was delivered before the second scenario's error.
        assertEquals(List.of(MibeFenState.OFF, MibeFenState.PREPARING, MibeFenState.RUNNING, MibeFenState.OFF), listeners.states);
        assertEquals(List.of(MibeFenEvent.TICKET_PASSED, MibeFenEvent.TICKET_VALID, MibeFenEvent.GATE_ACCESS_COMPLETED), listeners.events);
        assertEquals(List.of(MibeFenError.TICKET_INVALID), listeners.errors);
    }

    @Test
    public void aPastDeprecationDateStopsAndASoonOneWarns() throws Exception {
        PluginTestSupport listeners = PluginTestSupport.init("token");
        SystemCheckService checks = SystemCheckService.getInstance();

        // A deprecation date already past returns true; one 60 days ahead returns false and
        // broadcasts nothing.
        assertTrue(checks.checkDeprecation(deprecatedOn(LocalDate.now().minusDays(1)), context()));
        assertFalse(checks.checkDeprecation(deprecatedOn(LocalDate.now().plusDays(60)), context()));
        idle();
        assertEquals(List.of(), listeners.errors);

        // Ten days ahead still returns false but broadcasts PLUGIN_OUTDATED_SOON. So the warning
        // starts less than 60 days before the date and at least 10 days before it.
        assertFalse(checks.checkDeprecation(deprecatedOn(LocalDate.now().plusDays(10)), context()));
        idle();
        assertEquals(List.of(MibeFenError.PLUGIN_OUTDATED_SOON), listeners.errors);
    }

    private static InitParameterDto deprecatedOn(LocalDate date) {
        // LocalDate's toString gives the ISO year-month-day form. Every other InitParameterDto
        // field is left unset by Gson.
        return new Gson().fromJson("{\"deprecationDate\":\"" + date + "\"}", InitParameterDto.class);
    }
}
