/*
 * Decides whether a beacon is close by checking that the three strongest recent readings across
 * six antennas all exceed -52. insertBeacons keeps up to five readings per antenna in synchronized
 * lists. calculate reads only the newest entry of each list, drops entries older than three
 * seconds and stores the outcome for getResult. When a callback is set, each calculate call
 * reports TRUE or FALSE to it. Locking is per list, so an insert and a read on the same antenna do
 * not interleave.
 */
package com.evberel.corealgorithm;

import com.evberel.corealgorithm.model.AlgorithmEvaluationResultCallback;
import com.evberel.corealgorithm.model.BeaconValue;
import com.evberel.corealgorithm.model.EvaluationResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MaxRssiAlgorithm implements Algorithm {

    /**
     * Lists wrapped by Collections.synchronizedList lock on themselves, so the synchronized blocks
     * below and the list's own methods share one lock per antenna.
     */
    private final List<BeaconValue> rssiAntenna6 = Collections.synchronizedList(new ArrayList<>());
    private final List<BeaconValue> rssiAntenna1 = Collections.synchronizedList(new ArrayList<>());
    private final List<BeaconValue> rssiAntenna3 = Collections.synchronizedList(new ArrayList<>());
    private final List<BeaconValue> rssiAntenna5 = Collections.synchronizedList(new ArrayList<>());
    private final List<BeaconValue> rssiAntenna4 = Collections.synchronizedList(new ArrayList<>());
    private final List<BeaconValue> rssiAntenna2 = Collections.synchronizedList(new ArrayList<>());

    private boolean result = false;
    private AlgorithmEvaluationResultCallback callback = null;
    /**
     * Readings stamped at or before the current time minus this many milliseconds are ignored.
     */
    private static final long RELEVANT_BEACON_TIME_FRAME_MILLIS = 3000;

    @Override
    public void calculate() {
        result = checkMaxRssi();
    }

    @Override
    public void insertBeacons(BeaconValue beaconValue, int antennaNumber) {
        switch (antennaNumber) {
            case 1:
                // The size check, removal and add run under the list's lock, so readers taking the
                // same lock see the list either before or after the whole update. A full list of
                // five drops its oldest entry before the new one is added.
                synchronized (rssiAntenna1) {
                    if (rssiAntenna1.size() > 4) {
                        rssiAntenna1.remove(0);
                    }
                    rssiAntenna1.add(beaconValue);
                }
                break;

            case 2:
                synchronized (rssiAntenna2) {
                    if (rssiAntenna2.size() > 4) {
                        rssiAntenna2.remove(0);
                    }
                    rssiAntenna2.add(beaconValue);
                }
                break;

            case 3:
                synchronized (rssiAntenna3) {
                    if (rssiAntenna3.size() > 4) {
                        rssiAntenna3.remove(0);
                    }
                    rssiAntenna3.add(beaconValue);
                }
                break;

            case 4:
                synchronized (rssiAntenna4) {
                    if (rssiAntenna4.size() > 4) {
                        rssiAntenna4.remove(0);
                    }
                    rssiAntenna4.add(beaconValue);
                }
                break;

            case 5:
                synchronized (rssiAntenna5) {
                    if (rssiAntenna5.size() > 4) {
                        rssiAntenna5.remove(0);
                    }
                    rssiAntenna5.add(beaconValue);
                }
                break;

            case 6:
                synchronized (rssiAntenna6) {
                    if (rssiAntenna6.size() > 4) {
                        rssiAntenna6.remove(0);
                    }
                    rssiAntenna6.add(beaconValue);
                }
                break;
        }
    }

    /**
     * Holding the lock keeps the size check and the get inside getLastInList consistent if another
     * thread removes an entry or clears the list in between.
     */
    private BeaconValue getLastInListSafe1() {
        synchronized (rssiAntenna1) {
            return getLastInList(rssiAntenna1);
        }
    }

    private BeaconValue getLastInListSafe2() {
        synchronized (rssiAntenna2) {
            return getLastInList(rssiAntenna2);
        }
    }

    private BeaconValue getLastInListSafe3() {
        synchronized (rssiAntenna3) {
            return getLastInList(rssiAntenna3);
        }
    }

    private BeaconValue getLastInListSafe4() {
        synchronized (rssiAntenna4) {
            return getLastInList(rssiAntenna4);
        }
    }

    private BeaconValue getLastInListSafe5() {
        synchronized (rssiAntenna5) {
            return getLastInList(rssiAntenna5);
        }
    }

    private BeaconValue getLastInListSafe6() {
        synchronized (rssiAntenna6) {
            return getLastInList(rssiAntenna6);
        }
    }

    /**
     * Null for a null or empty list; checkMaxRssi filters these out.
     */
    private BeaconValue getLastInList(List<BeaconValue> list) {
        if (list != null && list.size() > 0) {
            return list.get(list.size() - 1);
        }
        return null;
    }

    /**
     * Example: fresh newest values -45, -50, -51 and -70 sort to [-45, -50, -51, -70] and pass,
     * while [-45, -50, -52] fails because -52 is not above -52. Fewer than three fresh antennas
     * always give false.
     */
    private boolean checkMaxRssi() {

        List<Integer> lastRssiValues = Stream.of(getLastInListSafe1(),
                        getLastInListSafe2(),
                        getLastInListSafe3(),
                        getLastInListSafe4(),
                        getLastInListSafe5(),
                        getLastInListSafe6())
                .filter(Objects::nonNull)
                .filter(beaconValue -> beaconValue.getUtcMillisTimestamp() > System.currentTimeMillis() - RELEVANT_BEACON_TIME_FRAME_MILLIS)
                .map(BeaconValue::getRssi)
                .sorted(Collections.reverseOrder())
                .collect(Collectors.toList());

        final boolean result;
        if (lastRssiValues.size() >= 3) {
            // After the descending sort, the first three are the strongest readings, and only
            // these are tested.
            result = lastRssiValues.stream().limit(3).allMatch(rssi -> rssi > -52);
        } else {
            result = false;
        }

        // The text lists every fresh value, strongest first. The height argument is always 0.0,
        // and NO_RESULT is never sent.
        if (callback != null) {
            EvaluationResult evaluationResult = result ? EvaluationResult.TRUE : EvaluationResult.FALSE;
            callback.onEvaluationFinished(evaluationResult, 0.0, "lastRssiValues: " + lastRssiValues);
        }
        return result;
    }

    @Override
    public boolean getResult() {
        return result;
    }

    @Override
    public String getLastTrueResults() {
        // Always empty; this algorithm keeps no record of passing evaluations.
        return "";
    }

    @Override
    public void clearRssiQueues() {
        // result keeps its last value until the next calculate call.
        rssiAntenna1.clear();
        rssiAntenna2.clear();
        rssiAntenna3.clear();
        rssiAntenna4.clear();
        rssiAntenna5.clear();
        rssiAntenna6.clear();
    }

    @Override
    public void setAlgorithmCallback(AlgorithmEvaluationResultCallback callback) {
        this.callback = callback;
    }

    public static String getVersion() {
        return "max rssi 1";
    }

    @Override
    public double getDistance() {
        // Constant -1; no distance is derived from the readings.
        return -1;
    }
}
