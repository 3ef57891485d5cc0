/*
 * A GattEvent pairing company, device and gatt identifiers with a GateResponse.
 */
package gate

data class GattResponse (
    val companyId: String,
    val deviceId: String,
    val gattId: String,
    val response: GateResponse
) : GattEvent ()
