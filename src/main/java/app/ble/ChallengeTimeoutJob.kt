package app.ble

import com.evberel.mibefen_plugin.enums.LogLevel
import gate.CodeMapper
import gate.GateAntennaId
import gate.SendTicketData
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

/**
 * Waits on the challenge timeout of one reader, session and antenna and handles the connection if
 * it fires.
 */
class ChallengeTimeoutJob(
    private val challengeService: ChallengeService,
    private val readerId: String,
    private val sessionId: String,
    private val antennaId: String,
    private val logger: SendTicketData,
    private val timeoutJob: Ref.ObjectRef<Job?>,
    private val gateAntennaId: GateAntennaId,
) {

    suspend fun run() {
        // Only a fired timeout leads to handling; any other exception propagates to the caller.
        try {
            // The key joins reader, session and antenna, so each combination has its own timeout.
            challengeService.timeoutManager.awaitTimeout(
                "WAIT_FOR_CHALLENGE_TIMEOUT_ID/"
                        + readerId + "/" + sessionId + "/" + antennaId
            )
        } catch (expected: ConnectionException) {

            challengeService.logger.javaClass
            challengeService.logEvent(
                LogLevel.WARNING, "Challenge timeout fired for "
                        + readerId + "/" + sessionId + "/" + CodeMapper.mapCode(antennaId),
                logger
            )
            // Cancels the job held in the shared reference, if any, before the connection is
            // handled.
            timeoutJob.element?.cancel()
            challengeService.onConnectionFailed(
                gateAntennaId, "Challenge timeout fired for "
                        + readerId + "/" + sessionId + "/" + CodeMapper.mapCode(antennaId)
            )
        }
    }
}
