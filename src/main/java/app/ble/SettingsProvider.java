package app.ble;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.evberel.mibefen_plugin.MibeFenPlugin;
import com.evberel.mibefen_plugin.object.NotificationContents;

/**
 * Settings of the plugin's foreground notification: the channel it is posted on and how it is
 * built from the NotificationContents in PluginState.
 */
public final class SettingsProvider {

    public static final String CHANNEL_ID = "mibefen";

    public static SettingsProvider instance;

    public static SettingsProvider getInstance() {
        if (instance == null) {
            instance = new SettingsProvider();
        }
        return instance;
    }

    /**
     * Creates the notification channel; creating it again changes nothing.
     */
    public void createNotificationChannel() {
        NotificationManager manager = MibeFenPlugin.getContext().getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Hands-free ticket", NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * A click opens the given activity, when there is one.
     */
    public Notification buildNotification(Context context, String title, String message, int color, Class<?> clickDestination) {
        createNotificationChannel();
        NotificationContents contents = PluginState.getInstance().getNotificationContents();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(contents.getDrawableResourceIdIcon())
                .setContentTitle(title)
                .setContentText(message)
                .setColor(color)
                .setOngoing(true)
                .setSilent(!contents.isNotificationSoundEnabled());
        if (clickDestination != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, clickDestination), PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }
}
