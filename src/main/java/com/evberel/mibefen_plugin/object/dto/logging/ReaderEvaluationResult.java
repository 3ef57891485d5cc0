package com.evberel.mibefen_plugin.object.dto.logging;

/**
 * Outcome of a gate reader's RSSI evaluation.
 */
public enum ReaderEvaluationResult {
    RSSI_EVALUATION_PASSED,
    RSSI_EVALUATION_FAILED,
    RSSI_EVALUATION_FORCED_DISCONNECT
}
