package gate

/**
 * A step in the life of one antenna connection.
 */
sealed class GattConnectionLifeCycleEvent {
    object Connecting : GattConnectionLifeCycleEvent()

    object Connected : GattConnectionLifeCycleEvent()

    object Disconnected : GattConnectionLifeCycleEvent()

    object ConnectionLost : GattConnectionLifeCycleEvent()

    object TicketValidated : GattConnectionLifeCycleEvent()

    /**
     * The ticket is written and the reader evaluates the phone; its 4 s timeout starts.
     */
    object ReaderEvaluationTimeout : GattConnectionLifeCycleEvent()
}

/**
 * The connection of the antenna is closed; reason says why, null if unknown.
 */
data class ReaderDisconnected(val reason: String?) : GattConnectionLifeCycleEvent()

object ReadyState : GattConnectionLifeCycleEvent()

object ServicesDiscoveredState : GattConnectionLifeCycleEvent()
