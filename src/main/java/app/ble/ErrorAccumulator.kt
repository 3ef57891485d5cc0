/*
 * Returns the gate's error set plus the held error; a null set yields a one-element set, and
 * gateId is unused.
 */
package app.ble

import com.evberel.mibefen_plugin.enums.MibeFenError
import gate.GateId

class ErrorAccumulator(private val error: MibeFenError) : (GateId, Set<MibeFenError>?) -> Set<MibeFenError> {
    override fun invoke(gateId: GateId, set: Set<MibeFenError>?) = set?.plus(error) ?: setOf(error)
}
