/*
 * Builds three int tables once, at class initialization, that turn the ordinal of a MibeFenEvent,
 * MibeFenState or MibeFenError into a small case number. Switch code can then read
 * table[value.ordinal()] and branch on a fixed int rather than on the ordinal itself. Each table
 * is sized to its enum's constant count at run time, filled with one guarded assignment per
 * constant, and then stored in its static final field. Slots for constants that get no case number
 * keep Java's default 0.
 */
package app.enummap;

import com.evberel.mibefen_plugin.enums.MibeFenError;
import com.evberel.mibefen_plugin.enums.MibeFenEvent;
import com.evberel.mibefen_plugin.enums.MibeFenState;

/**
 * Maps enum ordinals to the case numbers of switch statements over the MibeFen enums.
 */

public abstract class EnumSwitchMaps
{
    /**
     * Indexed by MibeFenEvent ordinal; GATE_IN_USE, GATE_ACCESS_COMPLETED, TICKET_VALID and
     * TICKET_PASSED hold 1 to 4, and any other event holds 0.
     */
    public static final int[] $SwitchMap$com$evberel$mibefen_plugin$enums$MibeFenEvent;
    /**
     * Indexed by MibeFenState ordinal; OFF, PREPARING, RUNNING and RUNNING_WITH_ISSUES hold 1 to
     * 4, and any other state holds 0.
     */
    public static final int[] $SwitchMap$com$evberel$mibefen_plugin$enums$MibeFenState;
    /**
     * Indexed by MibeFenError ordinal; it is filled last in the static block.
     */
    public static final int[] $SwitchMap$com$evberel$mibefen_plugin$enums$MibeFenError;

    static {
        // Sizing by values().length gives every constant present at run time a slot, so a lookup
        // by any event's ordinal stays in bounds even if the enum gains constants; with six
        // events, for example, the table has six slots and two of them stay 0.
        int[] eventMap = new int[MibeFenEvent.values().length];
        // Each constant gets its own try block: if the MibeFenEvent class loaded at run time lacks
        // GATE_IN_USE, reading it throws NoSuchFieldError, that assignment is skipped and the
        // remaining ones still run.
        try {
            // Case numbers follow the order of these statements, not the enum's declaration order:
            // if TICKET_VALID were ordinal 0, eventMap[0] would hold 3.
            eventMap[MibeFenEvent.GATE_IN_USE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            eventMap[MibeFenEvent.GATE_ACCESS_COMPLETED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            eventMap[MibeFenEvent.TICKET_VALID.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            eventMap[MibeFenEvent.TICKET_PASSED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        // The final field is assigned once, after the local table is fully built.
        $SwitchMap$com$evberel$mibefen_plugin$enums$MibeFenEvent = eventMap;
        // Same scheme as the event table: sized by MibeFenState.values().length, with entries 1 to
        // 4 set one guarded statement at a time.
        int[] stateMap = new int[MibeFenState.values().length];
        try {
            stateMap[MibeFenState.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            stateMap[MibeFenState.PREPARING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            stateMap[MibeFenState.RUNNING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            stateMap[MibeFenState.RUNNING_WITH_ISSUES.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$evberel$mibefen_plugin$enums$MibeFenState = stateMap;
        // Error cases run from 1 to 30 in declaration order here; a new MibeFenError constant
        // without an entry maps to 0 and takes the default branch.
        int[] errorMap = new int[MibeFenError.values().length];
        // The numbers are fixed literals, so if one constant such as PLUGIN_OUTDATED is absent at
        // run time, only its assignment is skipped and number 13 goes unused, while the other 29
        // entries keep their numbers.
        try {
            errorMap[MibeFenError.LOCATION_PERMISSION_MISSING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            errorMap[MibeFenError.LOCATION_SERVICES_DISABLED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            errorMap[MibeFenError.BLUETOOTH_NOT_ACTIVE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            errorMap[MibeFenError.BLUETOOTH_PERMISSION_MISSING.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            errorMap[MibeFenError.BATTERY_OPTIMIZATION_ACTIVE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            errorMap[MibeFenError.DEVICE_OFFLINE.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            errorMap[MibeFenError.TICKET_DOWNLOAD_LIMIT_EXCEEDED.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            errorMap[MibeFenError.UNSUPPORTED_DEVICE.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            errorMap[MibeFenError.GENERAL_ERROR.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            errorMap[MibeFenError.TICKET_INVALID.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            errorMap[MibeFenError.INVALID_TICKET_URL.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            errorMap[MibeFenError.INVALID_MIBEFEN_TOKEN.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            errorMap[MibeFenError.PLUGIN_OUTDATED.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            errorMap[MibeFenError.PLUGIN_OUTDATED_SOON.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            errorMap[MibeFenError.TICKET_TRANSMISSION_ERROR.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            errorMap[MibeFenError.PASSAGE_TIMEOUT.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            errorMap[MibeFenError.TICKET_PARSING_ERROR.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            errorMap[MibeFenError.UNKNOWN_DEVICE.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            errorMap[MibeFenError.INSUFFICIENT_BATTERY.ordinal()] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            errorMap[MibeFenError.RFID_DETECTED.ordinal()] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            errorMap[MibeFenError.BLE_NOT_AVAILABLE.ordinal()] = 21;
        } catch (NoSuchFieldError e) {}
        try {
            errorMap[MibeFenError.TICKET_CHECK_ERROR_AREA_FULL.ordinal()] = 22;
        } catch (NoSuchFieldError e) {}
        try {
            errorMap[MibeFenError.TICKET_CHECK_ERROR_WRONG_LOCATION.ordinal()] = 23;
        } catch (NoSuchFieldError e) {}
        try {
            errorMap[MibeFenError.TICKET_CHECK_ERROR_WRONG_TIME.ordinal()] = 24;
        } catch (NoSuchFieldError e) {}
        try {
            errorMap[MibeFenError.TICKET_CHECK_ERROR_BLOCKED.ordinal()] = 25;
        } catch (NoSuchFieldError e) {}
        try {
            errorMap[MibeFenError.TICKET_CHECK_ERROR_DOUBLE_USAGE.ordinal()] = 26;
        } catch (NoSuchFieldError e) {}
        try {
            errorMap[MibeFenError.TICKET_CHECK_ERROR_EXPIRED.ordinal()] = 27;
        } catch (NoSuchFieldError e) {}
        try {
            errorMap[MibeFenError.TICKET_CHECK_ERROR_TOO_LESS_REMAINING_VALUE.ordinal()] = 28;
        } catch (NoSuchFieldError e) {}
        try {
            errorMap[MibeFenError.TICKET_CHECK_ERROR_TICKET_UNKNOWN.ordinal()] = 29;
        } catch (NoSuchFieldError e) {}
        try {
            errorMap[MibeFenError.TICKET_CHECK_ERROR_TICKET_INVALID_HERE_NOW.ordinal()] = 30;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$evberel$mibefen_plugin$enums$MibeFenError = errorMap;
    }
}
