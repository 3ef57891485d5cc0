/*
 * Pairs one reader evaluation with the gate antenna it came from.
 */
package obmelia.model

import com.evberel.mibefen_plugin.`object`.dto.logging.ReaderEvaluation
import gate.GateAntennaId

data class Hylo3Input(val gateAntennaId: GateAntennaId, val evaluation: ReaderEvaluation) {
}
