/*
 * Handles a ticket response timeout for one gate: it logs a warning, calls disconnectAll on the
 * GATT manager, closes the gate resolve service, then reports the timeout with
 * DISCONNECTED_WITH_ERROR.
 */
package app.ble

import com.evberel.mibefen_plugin.enums.ConnectionStatus
import com.evberel.mibefen_plugin.enums.LogLevel
import gate.CodeMapper

class TicketResponseTimeoutAction(
    private val monitor: HyloGattConnectionService,
    private val companyId: String,
    private val deviceId: String,
    private val gattId: String
) : () -> Unit {
    override fun invoke() {
        // The gatt id appears through CodeMapper.mapCode, not in its raw form.
        val message = "Ticket response timeout fired for $companyId/$deviceId/${CodeMapper.mapCode(gattId)}"
        HyloGattConnectionService.logGateInfo(LogLevel.WARNING, message, companyId, deviceId)
        monitor.sdGattManager.disconnectAll()
        monitor.gateResolveService.close()
        HyloGattConnectionService.onConnectionTimeout(monitor, companyId, deviceId, gattId, ConnectionStatus.DISCONNECTED_WITH_ERROR)
    }
}
