/*
 * Reacts to Bluetooth adapter state broadcasts by swapping the given service's foreground
 * notification and, when Bluetooth goes off, broadcasting the error.
 */
package obmelia.model

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.ble.MessageBroadcaster
import com.evberel.mibefen_plugin.enums.MibeFenError
import com.evberel.mibefen_plugin.service.LocalizationBeaconServiceImpl

/**
 * Follows the Bluetooth state while the service runs: off shows the not-ready notification and
 * reports BLUETOOTH_NOT_ACTIVE, on shows the ready notification again.
 */
class BluetoothStateReceiver(private val service: LocalizationBeaconServiceImpl) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored.
        if (intent.action != BluetoothAdapter.ACTION_STATE_CHANGED) {
            return
        }
        // TURNING_ON, TURNING_OFF, and the ERROR default used when the extra is absent match no
        // branch, so they change nothing.
        when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
            BluetoothAdapter.STATE_OFF -> {
                service.showForegroundNotification(service.buildNotReadyNotification())
                MessageBroadcaster.broadcast(MibeFenError.BLUETOOTH_NOT_ACTIVE, context, "Bluetooth state is off")
            }
            BluetoothAdapter.STATE_ON -> service.showForegroundNotification(service.buildReadyNotification())
        }
    }
}
