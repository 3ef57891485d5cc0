/*
 * Decides from recent signal readings whether a gate has triggered and through which antennas.
 * evaluate appends each input to a list per gate and copies the map under its lock. It then keeps
 * only the last 800 milliseconds of readings for antenna codes 2, 3, 4 and 6. Readings on antennas
 * 3 and 4 above maxRssi are compared with the averages of antennas 2 and 6 to pick a reason. The
 * lists persist between calls until endGatePassage or clearGatePassages removes them.
 */
package app.ble

import app.util.FilterFactory
import gate.CodeMapper
import gate.GateAntennaId
import gate.GateId
import obmelia.model.Hylo3Input
import obmelia.model.Hylo3Parameter
import obmelia.model.Hylo3Trigger
import obmelia.model.TriggerReason
import com.evberel.mibefen_plugin.enums.GateType
import java.util.Collections

class Hylo3ManagerImpl(val pluginStateService: PluginState) {

    companion object {
        @JvmField
        val defaultInstance = Hylo3ManagerImpl(PluginState.getInstance())

        /**
         * Kotlin's average gives NaN for an empty list, so that case becomes 0.0 and the threshold
         * comparisons still get a number.
         */
        private fun averageValue(list: List<Hylo3Input>): Double {
            val average = list.map { it.evaluation.value }.average()
            if (average.isNaN()) {
                return 0.0
            } else {
                return average
            }
        }
        /**
         * Keeps entries whose mapped beacon code equals antennaId and whose timestamp exceeds now
         * minus 800, in currentTimeMillis units; a null list yields an empty list.
         */
        private fun filterByAntennaAndRecency(
            antennaId: Int,
            list: MutableList<Hylo3Input>?
        ): List<Hylo3Input> {
            val threshold = System.currentTimeMillis() - 800
            var listForAntenna = list?.filter { x -> antennaId == CodeMapper.mapCode(x.gateAntennaId.gattBeaconId) }
            var recentForAntenna = listForAntenna?.filter { x -> x.evaluation.timestamp > threshold }
            if( recentForAntenna != null ){
                return recentForAntenna
            } else {
                return emptyList()
            }
        }

    }

    internal val logger = FilterFactory.create("Hylo3ManagerImpl")

    /**
     * Keyed by company and device only, so all antennas of one gate append to the same list.
     */
    private val hylo3InputsPerGateMutableMap = Collections.synchronizedMap(mutableMapOf<GateId, MutableList<Hylo3Input>>())

    /**
     * HyLo-3 gate type per gate; dropped when all antennas of the gate are disconnected.
     */
    val gateTypes: MutableMap<GateId, GateType> = Collections.synchronizedMap(mutableMapOf<GateId, GateType>())

    /**
     * Drops the inputs of every gate, so the next evaluation starts from nothing.
     */
    fun clearGatePassages() {
        hylo3InputsPerGateMutableMap.clear()
    }

    /**
     * Drops the inputs of the antenna's gate once its passage has ended.
     */
    fun endGatePassage(id: GateAntennaId) {
        hylo3InputsPerGateMutableMap.remove(GateId(id.companyId, id.deviceId))
    }

    /**
     * Returns null when reconnectionTimeout is zero or less, and then the input is not stored. It
     * also returns null when antenna 2 has fewer than three recent readings or when no rule
     * matches.
     */
    fun evaluate(
        hylo3Input: Hylo3Input,
        hyLo3Parameter: Hylo3Parameter
    ): Hylo3Trigger? {
        val initParameters = pluginStateService.getInitParameters()
        if (initParameters.connectionParameter.reconnectionTimeout > 0) {
            val gateId = GateId(hylo3Input.gateAntennaId.companyId, hylo3Input.gateAntennaId.deviceId)
            // Appends to the existing list in place or starts a new one; compute runs under the
            // synchronized map's lock.
            hylo3InputsPerGateMutableMap.compute(gateId) { _: GateId, inputs: MutableList<Hylo3Input>? ->
                if (inputs != null) {
                    inputs.add(hylo3Input)
                    inputs
                } else {
                    mutableListOf(hylo3Input)
                }
            }
            // Copying a synchronized map iterates it, which needs its lock; so does copying the
            // lists, which compute appends to.
            val hylo3InputsPerGateSnapshot = synchronized(hylo3InputsPerGateMutableMap) {hylo3InputsPerGateMutableMap.mapValues { it.value.toMutableList() }}

            // filter out measurements which are too old
            var antenna2list =
                filterByAntennaAndRecency(2, hylo3InputsPerGateSnapshot.get(gateId)?.toMutableList())
            var antenna3list =
                filterByAntennaAndRecency(3, hylo3InputsPerGateSnapshot.get(gateId)?.toMutableList())
            var antenna4list =
                filterByAntennaAndRecency(4, hylo3InputsPerGateSnapshot.get(gateId)?.toMutableList())
            var antenna6list =
                filterByAntennaAndRecency(6, hylo3InputsPerGateSnapshot.get(gateId)?.toMutableList())

            // Only readings strictly above maxRssi count toward the antenna 3 and 4 trigger
            // averages and their minimum count of three.
            var antenna3listtrigger = antenna3list.filter { x -> x.evaluation.value > hyLo3Parameter.maxRssi }
            var antenna4listtrigger = antenna4list.filter { x -> x.evaluation.value > hyLo3Parameter.maxRssi }

            val antenna2avg = averageValue(antenna2list)
            val antenna3avg = averageValue(antenna3list)
            val antenna4avg = averageValue(antenna4list)
            val antenna6avg = averageValue(antenna6list)

            val antenna3avgtrigger = averageValue(antenna3listtrigger)
            val antenna4avgtrigger = averageValue(antenna4listtrigger)

            // The averages are already computed here, but with fewer than three recent antenna 2
            // readings no trigger is reported, whatever antennas 3 and 4 show.
            if (antenna2list.size < 3) {
                return null
            }

            // check if antenna 3 has triggered
            if ((antenna3avgtrigger >= antenna2avg + 8 && antenna3avgtrigger >= antenna6avg + 8) &&
                    (antenna2avg >= antenna6avg + 2) && antenna3listtrigger.size >= 3) {
                // Example: antenna 2 averages -70 and antenna 6 averages -75, and -70 ≥ -73. Three
                // antenna 3 readings above maxRssi average -60, which clears both -62 and -67.
                // This rule is checked first, so antenna 3 wins when antenna 4 also qualifies.
                return Hylo3Trigger(TriggerReason.TOP_TRIGGER_ANTENNA_3)
            }
            // check if antenna 4 has triggered
            else if ((antenna4avgtrigger >= antenna2avg + 8 && antenna4avgtrigger >= antenna6avg + 8) &&
                (antenna2avg >= antenna6avg + 2) && antenna4listtrigger.size >= 3) {
                return Hylo3Trigger(TriggerReason.TOP_TRIGGER_ANTENNA_4)
            }
            // check if antenna 3+4 have triggered
            else if (((antenna3avgtrigger + antenna4avgtrigger) / 2 >= antenna2avg + 6) &&
                ((antenna3avgtrigger + antenna4avgtrigger) / 2 >= antenna6avg + 8) &&
                antenna3listtrigger.size >= 3 && antenna4listtrigger.size >= 3) {
                // This rule needs no gap between antennas 2 and 6. Trigger averages of -63 and -65
                // give -64, which meets -70+6 and -75+8, though -63 alone misses -62.
                return Hylo3Trigger(TriggerReason.TOP_TRIGGER_ANTENNA_3_4)
            }
        }
        return null
    }

}
