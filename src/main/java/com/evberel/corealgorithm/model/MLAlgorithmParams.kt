/*
 * Holds manufacturer, threshold and model bytes; equality compares the array by identity.
 */
package com.evberel.corealgorithm.model

data class MLAlgorithmParams(
    val manufacturer: String,
    val threshold: Int,
    val mlModelBytes: ByteArray
)
