/*
 * A lifecycle event whose fwVersion and GateType may each be null, so readers must handle absence.
 */
package gate

import com.evberel.mibefen_plugin.enums.GateType

data class ReadyForTicketTransmission(
    val fwVersion: String?,
    val gateType: GateType?
) : GattConnectionLifeCycleEvent()
