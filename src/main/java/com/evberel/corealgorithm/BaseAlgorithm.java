/*
 * Decides from RSSI readings of six antennas whether a beacon passes a two-height triangle test,
 * and reports each evaluation through an optional callback. insertBeacons fills six bounded
 * history lists. calculate smooths each list, derives two heights from the smoothed values and
 * stores a boolean result, while getDistance reads only the newest raw values of antennas 1, 3 and
 * 6. calculate reports NO_RESULT until every list holds at least five readings, so inserts must
 * come before a useful evaluation. The lists, the result and the last-true text are instance state
 * shared by all methods, with no locking.
 */
package com.evberel.corealgorithm;

import com.evberel.corealgorithm.model.AlgorithmEvaluationResultCallback;
import com.evberel.corealgorithm.model.BaseAlgorithmParams;
import com.evberel.corealgorithm.model.BeaconValue;
import com.evberel.corealgorithm.model.EvaluationResult;
import com.evberel.corealgorithm.util.LocalizationUtils;

import java.util.ArrayList;
import java.util.List;

public class BaseAlgorithm implements Algorithm {

    /**
     * Supplies the smoothing parameter, which is both the EMA argument and the cap on each history
     * list, and is passed whole to evaluateResult.
     */
    private final BaseAlgorithmParams baseAlgorithmParams;

    public BaseAlgorithm(BaseAlgorithmParams baseAlgorithmParams) {
        this.baseAlgorithmParams = baseAlgorithmParams;
    }

    /**
     * Per-antenna history, oldest first. insertBeacons keeps each list at no more than the
     * smoothing parameter + 1 entries, and the last entry is the current reading.
     */
    private final List<BeaconValue> rssiAntenna6 = new ArrayList<>();
    private final List<BeaconValue> rssiAntenna1 = new ArrayList<>();
    private final List<BeaconValue> rssiAntenna3 = new ArrayList<>();
    private final List<BeaconValue> rssiAntenna5 = new ArrayList<>();
    private final List<BeaconValue> rssiAntenna4 = new ArrayList<>();
    private final List<BeaconValue> rssiAntenna2 = new ArrayList<>();

    /**
     * Outcome of the latest calculate call; every path other than a passing evaluation sets it
     * false.
     */
    private boolean result = false;
    /**
     * Newest raw readings and heightA from the latest passing evaluation. It stays empty until one
     * passes, and neither clearRssiQueues nor a failing run resets it.
     */
    private String lastTrueResultString = "";

    private AlgorithmEvaluationResultCallback callback;

    public static String getVersion() {
        return "Triangle Legacy";
    }

    @Override
    public void calculate() {
        double heightA, heightB;

        // Every list needs five readings, so each subList below has at least four history entries
        // and getLastInList cannot return null here.
        if (hasEnoughBeacons()) {

            try {
                List<Double> smoothedRssis = new ArrayList<>();
                double smoothedRssi1, smoothedRssi2, smoothedRssi3, smoothedRssi4, smoothedRssi5, smoothedRssi6;

                try {
                    // subList(0, size - 1) leaves out the newest entry, which is passed
                    // separately. With 6 entries, indices 0 to 4 are history and 5 is the current
                    // value.
                    smoothedRssi1 = LocalizationUtils.getExponentiallyMovingAverageRssi(rssiAntenna1.subList(0, rssiAntenna1.size() - 1), getLastInList(rssiAntenna1).getRssi(), baseAlgorithmParams.getSmoothingParameterRssi());
                    smoothedRssi3 = LocalizationUtils.getExponentiallyMovingAverageRssi(rssiAntenna3.subList(0, rssiAntenna3.size() - 1), getLastInList(rssiAntenna3).getRssi(), baseAlgorithmParams.getSmoothingParameterRssi());
                    smoothedRssi6 = LocalizationUtils.getExponentiallyMovingAverageRssi(rssiAntenna6.subList(0, rssiAntenna6.size() - 1), getLastInList(rssiAntenna6).getRssi(), baseAlgorithmParams.getSmoothingParameterRssi());
                    smoothedRssi4 = LocalizationUtils.getExponentiallyMovingAverageRssi(rssiAntenna4.subList(0, rssiAntenna4.size() - 1), getLastInList(rssiAntenna4).getRssi(), baseAlgorithmParams.getSmoothingParameterRssi());
                    smoothedRssi5 = LocalizationUtils.getExponentiallyMovingAverageRssi(rssiAntenna5.subList(0, rssiAntenna5.size() - 1), getLastInList(rssiAntenna5).getRssi(), baseAlgorithmParams.getSmoothingParameterRssi());
                    smoothedRssi2 = LocalizationUtils.getExponentiallyMovingAverageRssi(rssiAntenna2.subList(0, rssiAntenna2.size() - 1), getLastInList(rssiAntenna2).getRssi(), baseAlgorithmParams.getSmoothingParameterRssi());

                    // Collected in antenna order 1, 2, 3, 4, 6, 5; evaluateResult receives them in
                    // exactly this order, so reordering changes which antenna sits at each index.
                    smoothedRssis.add(smoothedRssi1);
                    smoothedRssis.add(smoothedRssi2);
                    smoothedRssis.add(smoothedRssi3);
                    smoothedRssis.add(smoothedRssi4);
                    smoothedRssis.add(smoothedRssi6);
                    smoothedRssis.add(smoothedRssi5);
                } catch (NullPointerException ex) {

                    // The six adds above only run after all six smoothing calls succeed, so
                    // smoothedRssis stays empty when this fallback is taken.
                    smoothedRssi1 = -54;
                    smoothedRssi3 = -54;
                    smoothedRssi6 = -54;
                    smoothedRssi4 = -54;
                    smoothedRssi5 = -54;
                    smoothedRssi2 = -54;
                }


                // Each distance is the negated smoothed RSSI truncated toward zero, e.g. -54.7
                // casts to the int -54 and becomes 54.
                int distM4 = -1 * (int) smoothedRssi4;
                int distM1 = -1 * (int) smoothedRssi1;
                int distM2 = -1 * (int) smoothedRssi2;
                int distM3 = -1 * (int) smoothedRssi3;
                // distM6 and distM5 take the smaller magnitude of two antennas, e.g. smoothed
                // values -60 and -55 give min(60, 55) = 55.
                int distM6 = (int) Math.min(smoothedRssi2 * -1, smoothedRssi5 * -1);
                int distM5 = (int) Math.min(smoothedRssi1 * -1, smoothedRssi6 * -1);

                // heightA nests triangle heights over antennas 1, 3 and 6 with distM4 and distM2,
                // then combines the two results with distM6. heightB does the same over antennas
                // 2, 4 and 5 with distM1, distM3 and distM5.
                heightA = LocalizationUtils.getTriangleHeight(LocalizationUtils.getTriangleHeight(smoothedRssi1, smoothedRssi3, distM4), LocalizationUtils.getTriangleHeight(smoothedRssi3, smoothedRssi6, distM2), distM6);
                heightB = LocalizationUtils.getTriangleHeight(LocalizationUtils.getTriangleHeight(smoothedRssi2, smoothedRssi4, distM1), LocalizationUtils.getTriangleHeight(smoothedRssi4, smoothedRssi5, distM3), distM5);

                if (LocalizationUtils.evaluateResult(heightA, heightB, smoothedRssis, baseAlgorithmParams)) {
                    // The callback fires before lastTrueResultString is updated, so a listener
                    // reading getLastTrueResults inside it sees the previous passing run. heightB
                    // is reported here; heightA only goes into the string.
                    sendCallback(EvaluationResult.TRUE, heightB, "");
                    setLastTrueResultString(heightA);
                    result = true;
                } else {
                    sendCallback(EvaluationResult.FALSE, heightB, "");
                    result = false;
                }
            } catch (Throwable t) {
                sendCallback(EvaluationResult.NO_RESULT, 0.0, "");
                result = false;
            }

        } else {
            sendCallback(EvaluationResult.NO_RESULT, 0.0, "");
            result = false;
        }
    }

    /**
     * Builds text such as "[-50, -61, -48, -70, -66, -59] | result: 12.5" from the newest raw
     * readings of antennas 1 to 6, not the smoothed values.
     */
    private void setLastTrueResultString(double heightA) {
        lastTrueResultString = "[" + getLastInList(rssiAntenna1).getRssi() + ", " + getLastInList(rssiAntenna2).getRssi() + ", " + getLastInList(rssiAntenna3).getRssi() + ", " + getLastInList(rssiAntenna4).getRssi() + ", " + getLastInList(rssiAntenna5).getRssi() + ", " + getLastInList(rssiAntenna6).getRssi() + "] | result: " + heightA;
    }

    private boolean hasEnoughBeacons() {
        return  rssiAntenna1.size() >= 5 &&
                rssiAntenna2.size() >= 5 &&
                rssiAntenna3.size() >= 5 &&
                rssiAntenna4.size() >= 5 &&
                rssiAntenna5.size() >= 5 &&
                rssiAntenna6.size() >= 5;
    }

    /**
     * Does nothing while no callback is set; calculate always passes the empty string as the third
     * argument.
     */
    private void sendCallback(EvaluationResult evaluationResult, Double heightB, String lastTrueResultsEvaluationString) {
        if (callback != null) {
            if(hasEnoughBeacons()) {
                callback.onEvaluationFinished(evaluationResult, heightB, lastTrueResultsEvaluationString);
            } else {
                callback.onEvaluationFinished(evaluationResult, heightB, lastTrueResultsEvaluationString);
            }
        }
    }

    /**
     * Numbers outside 1 to 6 are ignored. With smoothing parameter 5, a list of 6 drops its oldest
     * entry before the add and stays at 6, so capacity is parameter + 1. Because hasEnoughBeacons
     * needs five entries, a parameter below 4 caps the lists at four or fewer and calculate then
     * always reports NO_RESULT.
     */
    @Override
    public void insertBeacons(BeaconValue beaconValue, int antennaNumber) {

        switch (antennaNumber) {
            case 1:
                if (rssiAntenna1.size() > baseAlgorithmParams.getSmoothingParameterRssi()) {
                    rssiAntenna1.remove(0);
                }
                rssiAntenna1.add(beaconValue);
                break;

            case 2:
                if (rssiAntenna2.size() > baseAlgorithmParams.getSmoothingParameterRssi()) {
                    rssiAntenna2.remove(0);
                }
                rssiAntenna2.add(beaconValue);
                break;

            case 3:
                if (rssiAntenna3.size() > baseAlgorithmParams.getSmoothingParameterRssi()) {
                    rssiAntenna3.remove(0);
                }
                rssiAntenna3.add(beaconValue);
                break;

            case 4:
                if (rssiAntenna4.size() > baseAlgorithmParams.getSmoothingParameterRssi()) {
                    rssiAntenna4.remove(0);
                }
                rssiAntenna4.add(beaconValue);
                break;

            case 5:
                if (rssiAntenna5.size() > baseAlgorithmParams.getSmoothingParameterRssi()) {
                    rssiAntenna5.remove(0);
                }
                rssiAntenna5.add(beaconValue);
                break;

            case 6:
                if (rssiAntenna6.size() > baseAlgorithmParams.getSmoothingParameterRssi()) {
                    rssiAntenna6.remove(0);
                }
                rssiAntenna6.add(beaconValue);
                break;
        }
    }

    @Override
    public double getDistance() {
        // Returns the strongest newest reading of antennas 1, 6 and 3 as a positive number, e.g.
        // -50, -70 and 0 give max(-50, -70, -100) = -50 and a distance of 50.
        return getMinDistance() * -1;
    }

    private double getMinDistance() {
        // These values remain when any antenna list has fewer than five readings, so getDistance
        // then returns 120.
        int rssiAnt1 = -120;
        int rssiAnt6 = -120;
        int rssiAnt3 = -120;

        if (hasEnoughBeacons()) {
            rssiAnt1 = getLastInList(rssiAntenna1).getRssi();
            rssiAnt6 = getLastInList(rssiAntenna6).getRssi();
            rssiAnt3 = getLastInList(rssiAntenna3).getRssi();
        }

        // A raw reading of exactly 0 counts as -100, so it cannot win the max.
        return Math.max(zeroToMinusHundredDefault(rssiAnt1), Math.max(zeroToMinusHundredDefault(rssiAnt6), zeroToMinusHundredDefault(rssiAnt3)));
    }

    /**
     * Returns null for a null or empty list; calculate relies on hasEnoughBeacons to avoid that
     * case.
     */
    private static BeaconValue getLastInList(List<BeaconValue> list) {

        if (list != null && list.size() > 0) {
            return list.get(list.size() - 1);
        }

        return null;
    }

    @Override
    public boolean getResult() {
        return result;
    }

    @Override
    public String getLastTrueResults() {
        return lastTrueResultString;
    }

    /**
     * After clearing, calculate reports NO_RESULT until each antenna has five new readings; result
     * and lastTrueResultString keep their values.
     */
    @Override
    public void clearRssiQueues() {
        rssiAntenna1.clear();
        rssiAntenna2.clear();
        rssiAntenna3.clear();
        rssiAntenna4.clear();
        rssiAntenna5.clear();
        rssiAntenna6.clear();
    }

    @Override
    public void setAlgorithmCallback(AlgorithmEvaluationResultCallback algorithmEvaluationResultCallback) {
        callback = algorithmEvaluationResultCallback;
    }

    private double zeroToMinusHundredDefault(double value) {
        if (value == 0) {
            return -100;
        }
        return value;
    }
}
