/*
 * When a location mode change arrives and the GPS provider is disabled, it broadcasts
 * LOCATION_SERVICES_DISABLED.
 */
package obmelia.model

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import app.ble.MessageBroadcaster
import com.evberel.mibefen_plugin.enums.MibeFenError

/**
 * Reports LOCATION_SERVICES_DISABLED when the location mode changes to off (GPS provider
 * disabled, the check startFlow makes).
 */
class ModeChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != LocationManager.MODE_CHANGED_ACTION) {
            return
        }
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only the GPS provider is checked. A change that leaves GPS on sends nothing, while every
        // change that finds GPS off sends the error again.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            MessageBroadcaster.broadcast(MibeFenError.LOCATION_SERVICES_DISABLED, context)
        }
    }
}
