package gate

/**
 * An event of a gate reader connection: a reader response, a connection life-cycle change, or
 * nothing to handle.
 */
sealed class GattEvent

object IdleEvent : GattEvent()
