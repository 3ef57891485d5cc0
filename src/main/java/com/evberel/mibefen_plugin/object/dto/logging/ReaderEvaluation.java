package com.evberel.mibefen_plugin.object.dto.logging;

/**
 * One reader evaluation: the value (the RSSI the reader measured), its result and when it arrived.
 */
public class ReaderEvaluation {
    public final int value;
    public final ReaderEvaluationResult result;
    public final long timestamp;

    public ReaderEvaluation(int value, ReaderEvaluationResult result, long timestamp) {
        this.value = value;
        this.result = result;
        this.timestamp = timestamp;
    }
}
