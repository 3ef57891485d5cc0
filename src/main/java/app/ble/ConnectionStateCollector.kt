/*
 * Collects a GATT connection's state-with-status flow into a DisconnectCollector. When the flow
 * ends, FlowErrorLogger logs an error, with a null cause if the flow completed normally.
 */
package app.ble

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.onCompletion

internal class ConnectionStateCollector(
    private val connection: SuccessfulGattConnectionDataWrapper,
    private val controller: ChallengeService,
    private val companyId: String,
    private val deviceId: String,
    private val gattBeaconId: String,
) {
    suspend fun collect(scope: CoroutineScope) {
        connection.connectedGatt.connectionStateWithStatus
            .onCompletion { cause ->
                FlowErrorLogger(controller, companyId, deviceId, gattBeaconId).log(cause)
            }
            .collect(DisconnectCollector(controller, companyId, deviceId, gattBeaconId))
    }

}
