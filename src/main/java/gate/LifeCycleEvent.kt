/*
 * A GattEvent pairing company, device and gatt identifiers with a GattConnectionLifeCycleEvent.
 */
package gate

data class LifeCycleEvent (
    val companyId: String,
    val deviceId: String,
    val gattId: String,
    val gattConnectionLifeCycleEvent: GattConnectionLifeCycleEvent
) : GattEvent ()
