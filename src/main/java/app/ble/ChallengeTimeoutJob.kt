package app.ble

import com.evberel.mibefen_plugin.enums.LogLevel
import gate.CodeMapper
import gate.GateAntennaId
import gate.SendTicketData
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

/**
 * Waits on the challenge timeout of one company, device and antenna and handles the connection if
 * it fires.
 */
class ChallengeTimeoutJob(
    private val challengeService: ChallengeService,
    private val companyId: String,
    private val deviceId: String,
    private val gattBeaconId: String,
    private val sendTicketData: SendTicketData,
    private val notificationJob: Ref.ObjectRef<Job?>,
    private val gateAntennaId: GateAntennaId,
) {

    suspend fun run() {
        // Only a fired timeout leads to handling; any other exception propagates to the caller.
        try {
            // The key joins company, device and antenna, so each combination has its own timeout.
            challengeService.timeoutManager.awaitTimeout(
                "WAIT_FOR_CHALLENGE_TIMEOUT_ID/"
                        + companyId + "/" + deviceId + "/" + gattBeaconId
            )
        } catch (expected: ConnectionException) {

            challengeService.logEvent(
                LogLevel.WARNING, "Challenge timeout fired for "
                        + companyId + "/" + deviceId + "/" + CodeMapper.mapCode(gattBeaconId),
                sendTicketData
            )
            // Cancels the job held in the shared reference, if any, before the connection is
            // handled.
            notificationJob.element?.cancel()
            challengeService.onConnectionFailed(
                gateAntennaId, "Challenge timeout fired for "
                        + companyId + "/" + deviceId + "/" + CodeMapper.mapCode(gattBeaconId)
            )
        }
    }
}
