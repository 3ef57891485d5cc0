package com.fenbevio.iskilibrary.ticketwallet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.fenbevio.iskilibrary.storage.InternalStorageModule;
import com.fenbevio.iskilibrary.storage.SharedPreferencesModule;
import com.evberel.mibefen_plugin.MibeFenPlugin;
import com.evberel.mibefen_plugin.enums.MibeFenState;
import com.evberel.mibefen_plugin.object.MibeFenTicket;

import fenbevio.saalbachhinterglemm.R;

/**
 * Static helpers around MibeFenPlugin. The active ticket number is kept under
 * "activeMibeFenTicket" in "sharedPreferencesGeneral".
 */
public class MibeFenHelperModule {
    /**
     * Initialize MibeFen Plugin
     */
    public static void initializeMibeFen(Context context) {
        MibeFenPlugin.init(context, context.getResources().getString(R.string.mibeFenAuthorizationToken));
    }

    /**
     * Activate ticket
     */
    public static void activateTicket(Context context) {
        // Get the ticket number of an activated ticket
        String ticketNumber = SharedPreferencesModule.getString(context, "sharedPreferencesGeneral", "activeMibeFenTicket");
        // With no stored ticket number there is nothing to activate.
        if (ticketNumber == null) return;

        // Read ticket data from internal storage
        MibeFenTicket mibeFenTicket = readTicket(context, ticketNumber);
        if (mibeFenTicket == null) return;

        // Activate ticket
        if (mibeFenTicket.getValidTo().getTime() >= System.currentTimeMillis() &&
                isMibeFenRunning() == false) {
            MibeFenPlugin.removeListeners();
            MibeFenPlugin.startMibeFen(mibeFenTicket, false);
        }
    }

    /**
     * The stored ticket of that number, as the wallet saves it; null when it is missing or does
     * not parse.
     */
    static MibeFenTicket readTicket(Context context, String ticketNumber) {
        try {
            // Reads the ticket file as JSON text. The icon is stored in it as a Base64 string.
            String ticketFileString = InternalStorageModule.openFile(context, "ticketWallet", ticketNumber);
            if (ticketFileString == null) return null;
            Gson gson = new Gson();
            Ticket ticket = gson.fromJson(ticketFileString, Ticket.class);
            byte[] iconByteArray = Base64.decode(ticket.getIcon(), Base64.DEFAULT);
            Bitmap icon = BitmapFactory.decodeByteArray(iconByteArray, 0, iconByteArray.length);
            return new MibeFenTicket.Builder()
                    .validFrom(ticket.getValidFrom())
                    .psnr(ticket.getPsnr())
                    .validTo(ticket.getValidTo())
                    .icon(icon)
                    .consumerCategoryName(ticket.getConsumerCategoryName())
                    .productName(ticket.getProductName())
                    .validAreaId(ticket.getValidAreaId())
                    .validAreaName(ticket.getValidAreaName())
                    .build(ticket.getBarcode(), ticket.getValidInCompanyIds());
        }
        catch (JsonSyntaxException e) {
            // Only malformed JSON is caught. Nothing is started then.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Return true (if ticket is activated) or false (if ticket is not activated)
     */
    public static boolean isMibeFenRunning() {
        // RUNNING_WITH_ISSUES also counts as running.
        if (MibeFenPlugin.getMibeFenState() == MibeFenState.RUNNING ||
                MibeFenPlugin.getMibeFenState() == MibeFenState.RUNNING_WITH_ISSUES)
            return true;
        return false;
    }

    /**
     * Stop ticket
     */
    public static void stopMibeFen() {
        if (isMibeFenRunning()) {
            MibeFenPlugin.stopMibeFen();
        }
    }

    /**
     * Restart ticket
     */
    public static void restartMibeFen(Context context) {
        // Acts only when no session is running. The stored ticket is then started again from its
        // saved file.
        if (isMibeFenRunning()) return;
        String ticketNumber = SharedPreferencesModule.getString(context, "sharedPreferencesGeneral", "activeMibeFenTicket");
        if (ticketNumber == null) return;

        // Check if ticket exists
        MibeFenTicket mibeFenTicket = readTicket(context, ticketNumber);
        // A missing or unreadable file means nothing is started.
        if (mibeFenTicket == null) return;

        // Restart ticket
        MibeFenPlugin.stopMibeFen();
        MibeFenPlugin.startMibeFen(mibeFenTicket, false);
    }

    /**
     * If ticket is valid, then return true, otherwise return false
     */
    public static boolean isTicketValid(MibeFenTicket mibeFenTicket) {
        // Strictly after now: at exactly validTo the ticket is not valid here, while
        // activateTicket still accepts it.
        if (mibeFenTicket.getValidTo().getTime() > System.currentTimeMillis()) return true;
        return false;
    }

    /**
     * Return true (if tickets are available) or false (if tickets are not available)
     */
    public static boolean areTicketsAvailable(Context context, String ticketDirectory) {
        String[] files = InternalStorageModule.listFilesByLastModified(context, ticketDirectory);
        // A null list and an empty list both mean no tickets.
        if (files == null || files.length == 0) return false;
        return true;
    }
}
