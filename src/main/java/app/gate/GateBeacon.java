/*
 * Wraps an AltBeacon Beacon together with the GateType it belongs to. These beacons order by
 * first-cycle detection timestamp, so sorting them puts the earliest detected first.
 */
package app.gate;

import com.evberel.mibefen_plugin.enums.GateType;

import org.altbeacon.beacon.Beacon;

/*---------------------------------------------------------------------------------------------\
                                       GATE_BEACON
\--------------------------------------------------------------------------------------------*/

/**
 * GateBeacon extension of Beacon  class
 */

public final class GateBeacon extends Beacon implements Comparable<GateBeacon>
{

    /**
     * Set once in the constructor; compareTo ignores it, so beacons of different gate types still
     * sort together by timestamp alone.
     */
    public final GateType gateType;

    // Main Constuctor
    public GateBeacon(Beacon beacon, GateType gateType)
    {
        super(beacon);

        this.gateType = gateType;
    }

    @Override
    public final int compareTo(GateBeacon otherBeacon)
    {
        // Earlier first-cycle detection sorts first, and null sorts before any beacon. Equal
        // timestamps return 0.
        if (otherBeacon == null)
            return 1;

        else if (this.getFirstCycleDetectionTimestamp() < otherBeacon.getFirstCycleDetectionTimestamp())
            return -1;

        else if (this.getFirstCycleDetectionTimestamp() == otherBeacon.getFirstCycleDetectionTimestamp())
            return 0;

        else
            return 1;
    }
}
