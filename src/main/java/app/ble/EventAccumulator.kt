/*
 * Returns the gate's event set plus the held event; a null set yields a one-element set, and
 * gateId is unused.
 */
package app.ble

import com.evberel.mibefen_plugin.enums.MibeFenEvent
import gate.GateId

class EventAccumulator(private val event: MibeFenEvent) : (GateId, Set<MibeFenEvent>?) -> Set<MibeFenEvent> {
    override fun invoke(gateId: GateId, set: Set<MibeFenEvent>?) = set?.plus(event) ?: setOf(event)
}
