package com.fenbevio.iskilibrary.ticketwallet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.fenbevio.iskilibrary.R;
import com.fenbevio.iskilibrary.helper.HelperModule;
import com.fenbevio.iskilibrary.model.Dispatch;
import com.fenbevio.iskilibrary.start.model.StartupBehavior;
import com.fenbevio.iskilibrary.start.view.StartActivity;
import com.fenbevio.iskilibrary.storage.InternalStorageModule;
import com.fenbevio.iskilibrary.storage.SharedPreferencesModule;
import com.evberel.mibefen_plugin.object.MibeFenTicket;

/**
 * Handles a scheduled reminder for one ticket. It shows a notification unless the ticket was
 * deleted in the meantime or is already the ticket running in MibeFen.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        Bundle extras = intent.getExtras();
        if (extras == null) return;

        // Check if the ticket was deleted while the alarm was running
        // If ticket was deleted, then don't show reminder and return
        String ticketNumber = extras.getString("ticketNumber");
        // Without a ticket number there is nothing to check, so no reminder is shown.
        if (ticketNumber == null) return;
        if (isTicketDeleted(context, ticketNumber)) return;

        // If no MibeFen session is running, then show reminder to activate
        if (!MibeFenHelperModule.isMibeFenRunning()) {
            showReminder(context);
        }
        else {
            // If MibeFen is running but no active ticket number is stored, the null check below
            // means no reminder is shown. Ticket numbers are compared ignoring case.
            String mibeFenTicketNumber = SharedPreferencesModule.getString(context, "sharedPreferencesGeneral", "activeMibeFenTicket");
            // If another ticket is running, then also show reminder
            if (mibeFenTicketNumber != null && mibeFenTicketNumber.compareToIgnoreCase(ticketNumber) != 0) {
                showReminder(context);
            }
        }
    }

    /**
     * Get list of saved tickets.
     * Compare ticket number with tickets in the list. If ticket is found, then it was not deleted.
     */
    private boolean isTicketDeleted(Context context, String ticketNumber) {
        // Get the saved tickets
        String[] files = InternalStorageModule.listFilesByLastModified(context, "ticketWallet");
        // When no file list comes back, the ticket counts as deleted and the reminder is dropped.
        if (files == null) return true;

        // Compare ticket number with tickets in the list. If ticket is found, then it was not deleted.
        for (int i = 0; i < files.length; i++) {
            MibeFenTicket mibeFenTicket = MibeFenHelperModule.readTicket(context, files[i]);
            // Files that do not open as a ticket are skipped. A match on psnr ignores
            // case, as in onReceive.
            if (mibeFenTicket != null && mibeFenTicket.getPsnr().compareToIgnoreCase(ticketNumber) == 0) return false;
        }
        return true;
    }

    /**
     * Send a reminder that a ticket can be activated.
     */
    private void showReminder(Context context) {
        // Create notification channel
        NotificationChannel notificationChannel = new NotificationChannel(
                "smartphone ticket",
                context.getResources().getString(R.string.smartphoneTicket),
                NotificationManager.IMPORTANCE_DEFAULT
        );
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // The channel must exist before notify. Creating it again with the same id only updates
        // its name, so doing this on every reminder is harmless.
        notificationManager.createNotificationChannel(notificationChannel);

        // Notification builder parameters
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannel.getId());
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setSmallIcon(HelperModule.getResourceIdNotificationIcon());
        builder.setContentTitle(context.getResources().getString(R.string.appName));
        builder.setContentText(context.getResources().getString(R.string.yourSmartphoneTicketCanNowBeActivatedInTheAppWallet));
        builder.setStyle(
                new NotificationCompat.BigTextStyle().bigText(
                        context.getResources().getString(R.string.yourSmartphoneTicketCanNowBeActivatedInTheAppWallet)
                )
        );
        builder.setAutoCancel(true);

        // Intent parameters
        Dispatch dispatch = new Dispatch();
        dispatch.setType("ticketWallet");
        // StartActivity gets this as JSON under "startupBehavior", with dispatch type
        // "ticketWallet".
        StartupBehavior startupBehavior = new StartupBehavior(false, 0, dispatch);
        Intent intentStartActivity = new Intent(context, StartActivity.class);
        intentStartActivity.putExtra("startupBehavior", new Gson().toJson(startupBehavior));
        // CLEAR_TASK together with NEW_TASK means that opening from the notification replaces any
        // existing task of the app.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        intentStartActivity.setFlags(flags);
        // The same value serves as the PendingIntent request code and the notification id. A new
        // reminder therefore replaces the previous one, and FLAG_UPDATE_CURRENT refreshes its
        // extras.
        int requestCode = 4;

        // Set content intent and issue notification at Android
        builder.setContentIntent(
                PendingIntent.getActivity(
                        context,
                        requestCode,
                        intentStartActivity,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                )
        );
        NotificationManager notificationManagerIssue = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManagerIssue.notify(requestCode, builder.build());
    }
}
