/*
 * Groups companyId, deviceId and gattBeaconId into one value compared by all three.
 */
package gate

data class GateAntennaId (
    val companyId: String,
    val deviceId: String,
    val gattBeaconId: String,
)
