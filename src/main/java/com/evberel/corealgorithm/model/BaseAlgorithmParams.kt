/*
 * Immutable holder for a threshold and three RSSI-related tuning numbers.
 */
package com.evberel.corealgorithm.model

data class BaseAlgorithmParams(
    val threshold: Int,
    val smoothingParameterRssi: Int,
    val deltaMinMaxRssi: Float,
    val trendBandwidth: Float,
)
