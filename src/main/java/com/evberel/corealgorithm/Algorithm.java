package com.evberel.corealgorithm;

import com.evberel.corealgorithm.model.AlgorithmEvaluationResultCallback;
import com.evberel.corealgorithm.model.BeaconValue;

/**
 * Decides from the readings of a gate's antennas whether the phone is at the gate.
 */
public interface Algorithm {

    void calculate();

    void insertBeacons(BeaconValue beaconValue, int antennaNumber);

    double getDistance();

    boolean getResult();

    String getLastTrueResults();

    void clearRssiQueues();

    void setAlgorithmCallback(AlgorithmEvaluationResultCallback callback);
}
