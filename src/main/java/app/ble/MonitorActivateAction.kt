/*
 * When invoked, sets the monitor's acceptingTickets flag to true.
 */
package app.ble

class MonitorActivateAction(
    private val monitor: HyloGattConnectionService
) : () -> Unit {
    override fun invoke() {
        monitor.acceptingTickets = true
    }
}
