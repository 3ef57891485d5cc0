package app.ble

import kotlinx.coroutines.flow.FlowCollector
import no.nordicsemi.android.kotlin.ble.core.data.util.DataByteArray

/**
 * Error handler for a data flow of one reader, session and antenna; it neither emits nor rethrows.
 */
class ErrorLoggingLambda(
    private val service: ChallengeService,
    private val readerId: String,
    private val sessionId: String,
    private val antennaId: String
) : suspend (FlowCollector<DataByteArray>, Throwable?) -> Unit {

    override suspend fun invoke(p1: FlowCollector<DataByteArray>, p2: Throwable?) {
        service.logger.javaClass
    }
}
