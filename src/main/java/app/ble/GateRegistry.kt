package app.ble

import app.gate.AbstractGate
import app.gate.RssiGate
import com.evberel.mibefen_plugin.enums.GateType
import java.util.Collections

/**
 * The gates seen since the last clear, one RssiGate per company and device. Beacons feed the
 * gate's RSSI algorithm; GATT beacons and readers add its type and firmware version.
 */
class GateRegistry {
    private val gates: MutableMap<String, AbstractGate> = Collections.synchronizedMap(LinkedHashMap())

    /**
     * Returns the gate of device and company, created on first use. A given type replaces the
     * gate's type; null and UNKNOWN (what V3 beacons pass, as they carry no type) keep the type a
     * GATT beacon reported.
     */
    fun findGate(type: GateType?, device: String, company: String): AbstractGate? {
        val gate = gates.computeIfAbsent("$company-$device") { RssiGate(type, device, company) }
        if (type != null && type != GateType.UNKNOWN) {
            gate.gateType = type
        }
        return gate
    }

    fun all(): List<AbstractGate> = synchronized(gates) { gates.values.toList() }

    fun clear() {
        gates.clear()
    }

    fun close() {
        clear()
    }

    companion object {
        private val instance = GateRegistry()

        @JvmStatic
        fun getInstance(): GateRegistry = instance
    }
}
