/*
 * Bundles identifiers, a SendId, thresholds, one flags byte, battery percent and the trigger
 * moment, with date and time held separately and no time zone.
 */
package gate

import java.time.LocalDate
import java.time.LocalTime

data class SendTicketData(
    val companyId: String,
    val deviceId: String,
    val gattBeaconId: String,
    val sendId: SendId,
    val ticketId: String,
    val evaluationThreshold: Int,
    val disconnectThreshold: Int,
    val flags: Byte,
    val triggerDate: LocalDate,
    val triggerTimestamp: LocalTime,
    val batteryLevelPercent: Int
)
