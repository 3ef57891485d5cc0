/*
 * Static helpers shared by the wallet tests: they reset and start the plugin, write settings and
 * ticket files in the format the wallet reads, open the wallet fragment, call private methods and
 * set private fields by reflection, and advance the main looper. A class-wide counter gives each
 * stored ticket a later modification time than the one stored before it, so the order of
 * storeTicket calls decides which ticket counts as newer.
 */
package com.fenbevio.iskilibrary.ticketwallet;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;

import com.evberel.mibefen_plugin.PluginTestSupport;
import com.fenbevio.iskilibrary.storage.InternalStorageModule;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's plugin is started by the application of each test; the tests of the wallet begin
 * behind the plugin's token check by calling the wallet's own steps that run after it.
 */
final class WalletTestSupport {

    /**
     * One day in milliseconds: 24 * 3600 * 1000 = 86_400_000.
     */
    static final long DAY = 24 * 3600 * 1000L;
    /**
     * Never reset, so it keeps growing across tests in one JVM; only the order of the times it
     * produces matters.
     */
    private static long stored;

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The plugin as the app starts it, on this test's application. */
    static void startPlugin() throws ReflectiveOperationException {
        PluginTestSupport.reset();
        MibeFenHelperModule.initializeMibeFen(context());
    }

    /** A ticket file as the wallet saves it. */
    static void storeTicket(String psnr, String product, Date validFrom, Date validTo, String downloadUrl) {
        // A 4 by 4 bitmap compressed to PNG and base64 encoded gives each stored ticket an icon
        // that decodes to an image.
        Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, png);
        Ticket ticket = new Ticket();
        ticket.setPsnr(psnr);
        ticket.setProductName(product);
        ticket.setValidAreaName("Glemmtal");
        ticket.setBarcode("B-" + psnr);
        ticket.setValidFrom(validFrom);
        ticket.setValidTo(validTo);
        ticket.setIcon(Base64.encodeToString(png.toByteArray(), Base64.DEFAULT));
        ticket.setValidInCompanyIds(List.of("12"));
        ticket.setDownloadUrl(downloadUrl);
        // The file name is the psnr, so storing the same psnr again overwrites the earlier file.
        InternalStorageModule.saveFile(context(), "ticketWallet", psnr, new Gson().toJson(ticket));
        // the later stored, the newer
        new java.io.File(new java.io.File(context().getFilesDir(), "ticketWallet"), psnr).setLastModified(1_700_000_000_000L + 1000 * ++stored);
    }

    /** The shipped wallet settings, stored where the wallet reads them, with the account's ticket URL. */
    static void storeSettings(String ticketUrl) throws Exception {
        // Reads the settings shipped in the assets, replaces only ticketUrl, and writes them to
        // the same file that the start screen creates.
        try (InputStream in = context().getAssets().open("ticketWalletScreen.json")) {
            JsonObject settings = new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            settings.addProperty("ticketUrl", ticketUrl);
            InternalStorageModule.saveFile(context(), "ticketWalletScreen", "ticketWalletScreen", settings.toString());
        }
    }

    static TicketWalletFragment openWallet() {
        TicketWalletActivity activity = Robolectric.buildActivity(TicketWalletActivity.class).setup().get();
        // setup() carries the activity through resume, and idling then lets the fragment
        // transaction finish before the fragment is looked up by its tag.
        idle();
        return (TicketWalletFragment) activity.getSupportFragmentManager().findFragmentByTag("ticketWalletFragment");
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        // Only the runtime class's own declared methods are searched, and parameter types are not
        // compared: the first method with a matching name and argument count is invoked.
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void set(Object target, String name, Object value) throws Exception {
        // Looks only at fields declared on the runtime class itself, not on its superclasses; an
        // unknown name throws NoSuchFieldException.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    static void idle() {
        // Advances the main looper's clock by 50 ms and runs every task that has become due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, sleeping 10 ms each time in real time so that background threads
        // can post their results. If the condition never becomes true it returns without failing,
        // and the caller's assertion reports the problem.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }
}
