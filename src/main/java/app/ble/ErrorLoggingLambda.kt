package app.ble

import kotlinx.coroutines.flow.FlowCollector
import no.nordicsemi.android.kotlin.ble.core.data.util.DataByteArray

/**
 * Error handler for a data flow of one company, device and antenna; it neither emits nor rethrows.
 */
class ErrorLoggingLambda(
    private val service: ChallengeService,
    private val companyId: String,
    private val deviceId: String,
    private val gattBeaconId: String
) : suspend (FlowCollector<DataByteArray>, Throwable?) -> Unit {

    override suspend fun invoke(collector: FlowCollector<DataByteArray>, cause: Throwable?) {
    }
}
