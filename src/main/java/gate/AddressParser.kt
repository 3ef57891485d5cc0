package gate

import java.math.BigInteger

// Expects six colon-separated hex groups; returns null for any other shape.
fun String.parseAddress(): Triple<String, String, String>? {
    split(":").let {
        if (it.size != 6) return null
        // Example: "AA:01:00:0A:00:FF" gives major 10, minor 255, gattBeaconId 1; group 0 is
        // ignored. Non-hex groups throw NumberFormatException.
        val major = BigInteger(it[2] + it[3], 16).toInt()
        val minor = BigInteger(it[4] + it[5], 16).toInt()
        val gattBeaconId = BigInteger(it[1], 16).toInt()
        return Triple(major.toString(), minor.toString(), gattBeaconId.toString())
    }
}

fun String.unpackAddress() {
    parseAddress()?.let {
        val companyId = it.first
        val deviceId = it.second
        val gattBeaconId = it.third
    }
}
