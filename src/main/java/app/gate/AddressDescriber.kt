package app.gate

import gate.CodeMapper
import gate.parseAddress

/**
 * Gives "company/device/antenna" for an antenna address, e.g. "E1:12:00:0A:00:FF" gives
 * "10/255/2"; any other text is returned as it is.
 */
fun describeAddress(address: String): String =
    address.parseAddress()?.let { "${it.first}/${it.second}/${CodeMapper.mapCode(it.third)}" } ?: address
