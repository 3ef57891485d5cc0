/*
 * Sends plugin errors, events and states as an intent limited to the host app's package. Each kind
 * goes under its own extra with a shared action; errors can also carry an internal message taken
 * from the extras.
 */
package app.ble;

import android.content.Context;
import android.content.Intent;

import com.evberel.mibefen_plugin.enums.MibeFenError;
import com.evberel.mibefen_plugin.enums.MibeFenEvent;
import com.evberel.mibefen_plugin.enums.MibeFenState;

public abstract class MessageBroadcaster {

    /**
     * data should be a MibeFenError, MibeFenEvent or MibeFenState; extras matter only for errors.
     */
    public static void broadcast(Object data, Context context, String ...extras){

        //Broadcast only to receivers in the app's own package
        Intent broadcastIntent = new Intent();
        broadcastIntent.setPackage(context.getPackageName());

        if (data instanceof MibeFenError) {
            broadcastIntent.putExtra("mibefen_error", (MibeFenError) data);

            if (extras.length > 0) {
                // With two extras and "NO_LOG" as the second, that marker is sent; otherwise the
                // first extra is sent.
                broadcastIntent.putExtra("mibefen_error_internal_message", extras.length > 1 && extras[1].equals("NO_LOG") ? extras[1] : extras[0]);
            }

            broadcastIntent.setAction("com.evberel.mibefen.MESSAGE");
        } else if (data instanceof MibeFenEvent) {
            broadcastIntent.putExtra("mibefen_event", (MibeFenEvent) data);
            broadcastIntent.setAction("com.evberel.mibefen.MESSAGE");
        } else if (data instanceof MibeFenState) {
            broadcastIntent.putExtra("mibefen_state", (MibeFenState) data);
            broadcastIntent.setAction("com.evberel.mibefen.MESSAGE");
        }

        // For any other data type, an intent with no action and no extras is still sent.
        context.sendBroadcast(broadcastIntent);
    }
}
