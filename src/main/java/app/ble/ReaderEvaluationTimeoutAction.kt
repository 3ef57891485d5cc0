package app.ble

import com.evberel.mibefen_plugin.enums.ConnectionStatus
import com.evberel.mibefen_plugin.enums.LogLevel
import gate.CodeMapper
import gate.GateId

class ReaderEvaluationTimeoutAction(
    private val monitor: HyloGattConnectionService,
    private val companyId: String,
    private val deviceId: String,
    private val gattId: String
) : () -> Unit {
    override fun invoke() {
        // Acts only when some other gate is still in triggeredGates; otherwise the timeout is just
        // logged. The toInt calls below throw on non-numeric ids.
        if (monitor.triggeredGates.any { it != GateId(companyId, deviceId) }) {
            val message = "Reader evaluation timeout fired for $companyId/$deviceId/${CodeMapper.mapCode(gattId)} " +
                    "and connected to at least one other gate"
            HyloGattConnectionService.logGateInfo(LogLevel.WARNING, message, companyId, deviceId)
            HyloGattConnectionService.onConnectionTimeout(monitor, companyId, deviceId, gattId, ConnectionStatus.DISCONNECTED_WITH_ERROR)
            // MAC address of the gate, built from the hex forms of company, device and gatt ids
            val companyHex = companyId.toInt().toString(16).padStart(4, '0')
            val deviceHex = deviceId.toInt().toString(16).padStart(4, '0')
            val gattHex = gattId.toInt().toString(16).padStart(2, '0')
            // For example, company 10, device 300 and gatt 5 give E1:05:00:0A:01:2C.
            val mac = "E1:$gattHex:${companyHex.substring(0, 2).uppercase()}:${companyHex.substring(2).uppercase()}:" +
                    "${deviceHex.substring(0, 2).uppercase()}:${deviceHex.substring(2).uppercase()}"
            // Only this gate's link is dropped, unlike the passage and ticket response timeouts.
            monitor.sdGattManager.disconnect(mac)
        } else {
            val message = "Reader evaluation timeout fired for $companyId/$deviceId/${CodeMapper.mapCode(gattId)} " +
                    "and not connected to any other gate"
            HyloGattConnectionService.logGateInfo(LogLevel.WARNING, message, companyId, deviceId)
        }
    }
}
