/*
 * Maps the numeric gate type ids to enum constants through a lookup table built once at class
 * load, so fromIntId resolves an id in constant time and maps any id with no constant to UNKNOWN.
 */
package com.evberel.mibefen_plugin.enums;

import java.util.HashMap;
import java.util.Map;

/**
 *  Defines gate types
 */
public enum GateType {
    UNKNOWN(0),
    FLEXGATE(1),
    FREEMOTION(2),
    EASYGATE(3),
    FLEXGATE_REFIT(4),
    SMOVE_GENERIC(5),
    SMOVE_TURN_LONGRANGE_BASIC(6),
    SMOVE_TURN_LONGRANGE_PREMIUM(7),
    SMOVE_TURN_LONGRANGE_GANTRY_BASIC(8),
    SMOVE_TURN_LONGRANGE_GANTRY_PREMIUM(9),
    SMOVE_WAVE_LONGRANGE_BASIC(10),
    SMOVE_WAVE_LONGRANGE_PREMIUM(11),
    SMOVE_WAVE_FOR_ALL_LONGRANGE_PASS_PREMIUM(12),
    SMOVE_WAVE_LONGRANGE_GANTRY_BASIC(13),
    SMOVE_WAVE_LONGRANGE_GANTRY_PREMIUM(14),
    SMOVE_WAVE_LONGRANGE_GANTRY_PASS_PREMIUM(15),
    SMOVE_TURN_LONGRANGE_BUSINESS(16),
    SMOVE_TURN_LONGRANGE_GANTRY_BUSINESS(17),
    SMOVE_WAVE_LONGRANGE_BUSINESS(18),
    SMOVE_WAVE_FOR_ALL_LONGRANGE_PASS_BUSINESS(19),
    SMOVE_WAVE_LONGRANGE_GANTRY_BUSINESS(20),
    SMOVE_WAVE_LONGRANGE_GANTRY_PASS_BUSINESS(21);

    /**
     * Filled by the static block below; a constructor cannot use it, because enum constants are
     * created before this field is assigned.
     */
    private static final Map<Integer, GateType> intIdGateTypeMap = new HashMap<>();

    static {
        for (GateType type : GateType.values()) {
            intIdGateTypeMap.put(type.intId, type);
        }
    }

    private final int intId;

    GateType(int intId) {
        this.intId = intId;
    }

    public static GateType fromIntId(int intId) {
        // An id with no constant, such as 22 or -1, yields UNKNOWN, never null.
        return intIdGateTypeMap.getOrDefault(intId, UNKNOWN);
    }
}
