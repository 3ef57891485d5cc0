package app.ble

import gate.CodeMapper

/**
 * Handles errors and completion events from the connection state collection flow.
 *
 * This is used as the completion callback of the
 * `connectionState.onCompletion { ... }.collect { ... }` pipeline.
 */
internal class FlowErrorLogger(
    private val controller: ChallengeService,
    private val companyId: String,
    private val deviceId: String,
    private val gattBeaconId: String,
) {
    /**
     * Log the provided ``cause`` (if any) for diagnostics.
     *
     * It only emits an error log and does not perform any recovery work.
     *
     * @param cause Optional throwable reported by the connection flow; may be null.
     */
    suspend fun log(cause: Throwable?) {
        // onCompletion also runs on normal completion, where cause is null. That case is still
        // logged at error level with a null message. On cancellation, cause is a
        // CancellationException.
        controller.logger.error(
            "HyloGattConnectionService",
            getApiName(),
            cause?.toString(),
            "ConnectionState collection failed for $companyId/$deviceId/${CodeMapper.mapCode(
                gattBeaconId
            )}",
            cause,
        )
    }
}
