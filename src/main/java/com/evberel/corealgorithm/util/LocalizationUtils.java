package com.evberel.corealgorithm.util;

import com.evberel.corealgorithm.model.BaseAlgorithmParams;
import com.evberel.corealgorithm.model.BeaconValue;

import java.util.Collections;
import java.util.List;

public final class LocalizationUtils {

    /**
     * Exponential moving average over the history (oldest first) and then the current value, with
     * weight 2 / (smoothing + 1) for each newer value. Without history it is the current value.
     */
    public static double getExponentiallyMovingAverageRssi(List<BeaconValue> history, int current, int smoothing) {
        double alpha = 2.0 / (smoothing + 1);
        double average = history.isEmpty() ? current : history.get(0).getRssi();
        for (BeaconValue value : history) {
            average = alpha * value.getRssi() + (1 - alpha) * average;
        }
        return alpha * current + (1 - alpha) * average;
    }

    /**
     * Height onto side c of the triangle with sides a, b and c (Heron's formula). RSSI values are
     * taken by magnitude; sides that form no triangle give 0.
     */
    public static double getTriangleHeight(double a, double b, double c) {
        a = Math.abs(a);
        b = Math.abs(b);
        c = Math.abs(c);
        double s = (a + b + c) / 2;
        double area = Math.sqrt(Math.max(0, s * (s - a) * (s - b) * (s - c)));
        return c == 0 ? 0 : 2 * area / c;
    }

    /**
     * True when both heights are within the threshold and the smoothed RSSIs differ by no more than
     * deltaMinMaxRssi (an empty list skips that check).
     */
    public static boolean evaluateResult(double heightA, double heightB, List<Double> smoothedRssis, BaseAlgorithmParams params) {
        boolean closeEnough = heightA <= params.getThreshold() && heightB <= params.getThreshold();
        if (smoothedRssis.isEmpty()) {
            return closeEnough;
        }
        return closeEnough && Collections.max(smoothedRssis) - Collections.min(smoothedRssis) <= params.getDeltaMinMaxRssi();
    }
}
