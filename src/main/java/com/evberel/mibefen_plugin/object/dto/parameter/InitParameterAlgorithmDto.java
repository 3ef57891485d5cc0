package com.evberel.mibefen_plugin.object.dto.parameter;

/**
 * Localization and gate thresholds. An algorithmParameterId of -1 means no parameter set was
 * assigned.
 */
public class InitParameterAlgorithmDto {
    public long algorithmParameterId;
    public String version;
    public Integer evaluationThreshold;
    public Integer smoveEvaluationThreshold;
    public Integer threshold;
    public Integer disconnectThreshold;

    public long getAlgorithmParameterId() {
        return algorithmParameterId;
    }

    public String getVersion() {
        return version;
    }

    public Integer getThreshold() {
        return threshold;
    }
}
