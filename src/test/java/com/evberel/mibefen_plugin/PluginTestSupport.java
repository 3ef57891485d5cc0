/*
 * Shared setup for the Robolectric tests. reset clears the plugin's static state, and init
 * re-creates it on the current application. init also returns an object whose three lists record
 * what the listeners receive. idle runs pending main-looper work so that broadcasts reach those
 * lists.
 */
package com.evberel.mibefen_plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.ble.DataLogger;
import app.ble.PluginState;
import app.ble.SystemCheckService;
import app.ble.TicketService;
import app.mibefen.MibeFenManager;

import com.evberel.mibefen_plugin.enums.MibeFenError;
import com.evberel.mibefen_plugin.enums.MibeFenEvent;
import com.evberel.mibefen_plugin.enums.MibeFenState;
import com.evberel.mibefen_plugin.object.MibeFenTicket;

import java.util.ArrayList;
import java.util.List;

/**
 * Each Robolectric test has a new application, while the plugin keeps process-wide singletons:
 * they are dropped here, and the plugin is initialised on the new application.
 */
public final class PluginTestSupport {

    /**
     * Filled by the listener callbacks in arrival order; tests compare them with List.of to check
     * both content and order.
     */
    public final List<MibeFenError> errors = new ArrayList<>();
    public final List<MibeFenEvent> events = new ArrayList<>();
    public final List<MibeFenState> states = new ArrayList<>();

    public static void reset() throws ReflectiveOperationException {
        // The three static fields of MibeFenPlugin are private, so they are set to null through
        // reflection. If a field is renamed, getDeclaredField throws NoSuchFieldException, which
        // reset passes on to the test.
        for (String field : new String[]{"initData", "internalPlugin", "mockPlugin"}) {
            java.lang.reflect.Field f = MibeFenPlugin.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        }
        // The singleton fields of these classes are assigned from here directly, without
        // reflection.
        MibeFenManager.instance = null;
        PluginState.instance = null;
        DataLogger.instance = null;
        SystemCheckService.instance = null;
        TicketService.instance = null;
    }

    /** Initialises the plugin with the given token and registers this object's lists as listeners. */
    public static PluginTestSupport init(String token) throws ReflectiveOperationException {
        // The reset comes first, so init builds new singletons on the current application instead
        // of reusing the previous test's.
        reset();
        MibeFenPlugin.init(context(), token);
        PluginTestSupport listeners = new PluginTestSupport();
        MibeFenPlugin.registerListeners(listeners.errors::add, listeners.events::add, listeners.states::add);
        return listeners;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        // Runs the tasks due on the main looper; without it, posted broadcasts stay queued and the
        // lists stay empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static MibeFenTicket ticket(String barcode, String psnr) {
        // A minimal ticket with the single company id "12"; only the barcode and psnr vary between
        // callers.
        return new MibeFenTicket.Builder().psnr(psnr).productName("Day pass").validAreaName("Valley")
                .build(barcode, List.of("12"));
    }
}
