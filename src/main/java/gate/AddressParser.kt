package gate

import java.math.BigInteger

// Expects six colon-separated hex groups; returns null for any other shape.
fun String.parseAddress(): Triple<String, String, String>? {
    split(":").let {
        if (it.size != 6) return null
        // Example: "AA:01:00:0A:00:FF" gives major 10, minor 255, deviceType 1; group 0 is
        // ignored. Non-hex groups throw NumberFormatException.
        val major = BigInteger(it[2] + it[3], 16).toInt()
        val minor = BigInteger(it[4] + it[5], 16).toInt()
        val deviceType = BigInteger(it[1], 16).toInt()
        return Triple(major.toString(), minor.toString(), deviceType.toString())
    }
}

fun String.unpackAddress() {
    parseAddress()?.let {
        val timeid = it.first
        val cid = it.second
        val deviceType = it.third
    }
}
