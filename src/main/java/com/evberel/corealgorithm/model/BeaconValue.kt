/*
 * Pairs one RSSI reading with a millisecond UTC timestamp.
 */
package com.evberel.corealgorithm.model

data class BeaconValue(
    val rssi: Int,
    val utcMillisTimestamp: Long
)
