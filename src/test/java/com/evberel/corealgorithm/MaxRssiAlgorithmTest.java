/*
 * Checks when MaxRssiAlgorithm decides a passage. In these cases it decides one only when three
 * antennas each have a newest reading that is under 3 s old and above -52. Readings are aged by
 * backdating their timestamps.
 */
package com.evberel.corealgorithm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evberel.corealgorithm.model.BeaconValue;
import com.evberel.corealgorithm.model.EvaluationResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MaxRssiAlgorithmTest {

    private final MaxRssiAlgorithm algorithm = new MaxRssiAlgorithm();
    private final List<EvaluationResult> results = new ArrayList<>();

    /**
     * ageMillis backdates the reading, so 3500 makes it 3.5 s old, beyond the 3 s window.
     */
    private void insert(int antenna, int rssi, long ageMillis) {
        algorithm.insertBeacons(new BeaconValue(rssi, System.currentTimeMillis() - ageMillis), antenna);
    }

    private boolean evaluate() {
        // The callback records every result, so results gains one entry per evaluate call.
        algorithm.setAlgorithmCallback((result, distance, message) -> results.add(result));
        algorithm.calculate();
        return algorithm.getResult();
    }

    @Test
    public void threeNearAntennasDecideAPassage() {
        insert(1, -70, 0);
        // Antenna 1's newer -45 is counted, not -70. That makes three antennas (1, 3 and 6) above
        // -52, while antenna 4 at -80 is too weak.
        insert(1, -45, 0);
        insert(3, -50, 0);
        insert(6, -51, 0);
        insert(4, -80, 0);
        assertTrue(evaluate());
        assertEquals(List.of(EvaluationResult.TRUE), results);
    }

    @Test
    public void tooFewAntennasRefuseAPassage() {
        insert(1, -40, 0);
        insert(2, -41, 0);
        assertFalse(evaluate());
        assertEquals(List.of(EvaluationResult.FALSE), results);
    }

    @Test
    public void onlyTheNewestStrongReadingsOfRecentAntennasCount() {
        insert(1, -40, 0);
        insert(2, -41, 0);
        insert(3, -52, 0);
        assertFalse("-52 is not above -52", evaluate());

        insert(3, -42, 0);
        // Antenna 5 is strong but 3.5 s old, so the passage rests on antennas 1, 2 and 3.
        insert(5, -30, 3500);
        assertTrue(evaluate());

        // Antenna 3's newest reading is now the backdated one, leaving only two usable antennas.
        insert(3, -42, 3500);
        assertFalse("a reading older than 3 s is left out", evaluate());

        algorithm.clearRssiQueues();
        assertFalse(evaluate());
    }
}
