/*
 * Handles a passage timeout for one gate: it logs a warning, calls disconnectAll on the monitor's
 * GATT manager, reports the timeout with FAILED_WITH_ERROR, then broadcasts a PASSAGE_TIMEOUT
 * error.
 */
package app.ble

import com.evberel.mibefen_plugin.MibeFenPlugin
import com.evberel.mibefen_plugin.enums.ConnectionStatus
import com.evberel.mibefen_plugin.enums.LogLevel
import com.evberel.mibefen_plugin.enums.MibeFenError
import gate.CodeMapper

class PassageTimeoutAction(
    private val monitor: HyloGattConnectionService,
    private val companyId: String,
    private val deviceId: String,
    private val gattId: String
) : () -> Unit {
    override fun invoke() {
        // The gatt id appears through CodeMapper.mapCode, not in its raw form.
        val message = "Passage timeout fired for $companyId/$deviceId/${CodeMapper.mapCode(gattId)}"
        HyloGattConnectionService.logGateInfo(LogLevel.WARNING, message, companyId, deviceId)
        monitor.sdGattManager.disconnectAll()
        HyloGattConnectionService.onConnectionTimeout(monitor, companyId, deviceId, gattId, ConnectionStatus.FAILED_WITH_ERROR)
        // The plugin context and the literal "NO_LOG" are passed along unchanged.
        MessageBroadcaster.broadcast(MibeFenError.PASSAGE_TIMEOUT, MibeFenPlugin.getContext(), "NO_LOG")
    }
}
