package app.ble

import gate.CodeMapper
import gate.GateAntennaId
import kotlinx.coroutines.flow.FlowCollector

/**
 * Handles errors when collecting the incoming value notifications flow.
 *
 * Logs the failure and delegates to ``handleConnection`` of the controller.
 */
internal class NotificationFlowErrorHandler(
    private val controller: ChallengeService,
    private val companyId: String,
    private val deviceId: String,
    private val gattBeaconId: String,
    private val key: GateAntennaId,
) {

    /**
     * The log line and the handleConnection reason share one text, with the beacon id passed
     * through CodeMapper.
     */
    suspend fun handle(collector: FlowCollector<Any>, cause: Throwable) {
        controller.logger.error(
            "HyloGattConnectionService",
            getApiName(),
            "Collecting notification flow failed for $companyId/$deviceId/${CodeMapper.mapCode(gattBeaconId)}"
        )

        // Recovery is left to handleConnection, keyed by the antenna id.
        controller.onConnectionFailed(key, "Collecting notification flow failed for $companyId/$deviceId/${CodeMapper.mapCode(gattBeaconId)}")
    }
}
