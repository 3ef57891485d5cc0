package obmelia.model

/**
 * The HyLo-3 rule that fired: antenna 3, antenna 4, or both together above the other antennas.
 */
enum class TriggerReason {
    TOP_TRIGGER_ANTENNA_3,
    TOP_TRIGGER_ANTENNA_4,
    TOP_TRIGGER_ANTENNA_3_4
}
