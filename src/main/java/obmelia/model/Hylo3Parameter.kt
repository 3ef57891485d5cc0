package obmelia.model

/**
 * Parameters of one HyLo-3 evaluation. maxRssi is the RSSI a reading of antenna 3 or 4 must
 * exceed to count toward a top trigger.
 */
data class Hylo3Parameter(
    val eventThreshold: Int,
    val maxRssi: Int,
    val passageRssiReset: Int,
    val maxEvents: Int,
    val triggerTimeout: Int,
    val passageTimeout: Int,
    val needsPair: Int
)
