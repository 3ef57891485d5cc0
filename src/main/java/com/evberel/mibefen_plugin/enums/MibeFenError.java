/*
 * Lists the error conditions the plugin reports, each bound to a fixed log level and a display
 * name, and exposes both through the Loggable interface so logging code can treat these errors
 * like any other loggable value; five constants log at ERROR and the rest at WARNING.
 */
package com.evberel.mibefen_plugin.enums;

/**
 * Each constant carries its own log level and a short name. The logged form adds a prefix, so
 * TICKET_INVALID logs as "MibeFenError.TicketInvalid".
 */
public enum MibeFenError implements Loggable {
    LOCATION_PERMISSION_MISSING(LogLevel.WARNING, "LocationPermissionMissing"),
    LOCATION_SERVICES_DISABLED(LogLevel.WARNING, "LocationServicesDisabled"),
    BLUETOOTH_NOT_ACTIVE(LogLevel.WARNING, "BluetoothNotActive"),
    BLUETOOTH_PERMISSION_MISSING(LogLevel.WARNING, "BluetoothPermissionMissing"),
    BATTERY_OPTIMIZATION_ACTIVE(LogLevel.WARNING, "BatteryOptimizationActive"),
    DEVICE_OFFLINE(LogLevel.WARNING, "DeviceOffline"),
    TICKET_DOWNLOAD_LIMIT_EXCEEDED(LogLevel.WARNING, "TicketDownloadLimitExceeded"),
    UNSUPPORTED_DEVICE(LogLevel.WARNING, "UnsupportedDevice"),

    GENERAL_ERROR(LogLevel.ERROR, "GeneralError"),
    TICKET_INVALID(LogLevel.WARNING, "TicketInvalid"),
    INVALID_TICKET_URL(LogLevel.WARNING, "InvalidTicketURL"),
    INVALID_MIBEFEN_TOKEN(LogLevel.ERROR, "InvalidMibeFenToken"),
    PLUGIN_OUTDATED(LogLevel.WARNING, "PluginOutdated"),
    PLUGIN_OUTDATED_SOON(LogLevel.WARNING, "PluginOutdatedSoon"),
    TICKET_TRANSMISSION_ERROR(LogLevel.ERROR, "TicketTransmissionError"),

    /**
     * The short name need not match the constant: PASSAGE_TIMEOUT logs as
     * "MibeFenError.PassageTimedOut", so renaming a constant leaves its logged text unchanged.
     */
    PASSAGE_TIMEOUT(LogLevel.WARNING, "PassageTimedOut"),
    TICKET_PARSING_ERROR(LogLevel.ERROR, "TicketParsingError"),
    UNKNOWN_DEVICE(LogLevel.WARNING, "UnknownDevice"),
    INSUFFICIENT_BATTERY(LogLevel.WARNING, "InsufficientBattery"),
    RFID_DETECTED(LogLevel.WARNING, "RFIDDetected"),
    BLE_NOT_AVAILABLE(LogLevel.ERROR, "BleNotAvailable"),

    TICKET_CHECK_ERROR_AREA_FULL(LogLevel.WARNING, "TicketCheckErrorAreaFull"),
    TICKET_CHECK_ERROR_WRONG_LOCATION(LogLevel.WARNING, "TicketCheckErrorWrongLocation"),
    TICKET_CHECK_ERROR_WRONG_TIME(LogLevel.WARNING, "TicketCheckErrorWrongTime"),
    TICKET_CHECK_ERROR_BLOCKED(LogLevel.WARNING, "TicketCheckErrorBlocked"),
    TICKET_CHECK_ERROR_DOUBLE_USAGE(LogLevel.WARNING, "TicketCheckErrorDoubleUsage"),
    TICKET_CHECK_ERROR_EXPIRED(LogLevel.WARNING, "TicketCheckErrorExpired"),
    TICKET_CHECK_ERROR_TOO_LESS_REMAINING_VALUE(LogLevel.WARNING, "TicketCheckErrorTooLessRemainingValue"),
    TICKET_CHECK_ERROR_TICKET_UNKNOWN(LogLevel.WARNING, "TicketCheckErrorTicketUnknown"),
    TICKET_CHECK_ERROR_TICKET_INVALID_HERE_NOW(LogLevel.WARNING, "TicketCheckErrorTicketInvalidHereNow"),
    /**
     * The lone semicolon lets new constants be appended after a trailing comma.
     */
    ;

    private static final String FORMATTED_STRING_PREFIX = "MibeFenError.";

    private final LogLevel logLevel;
    /**
     * Holds the name without the prefix; the prefix is added only when getFormattedString is
     * called.
     */
    private final String formattedString;

    MibeFenError(LogLevel logLevel, String formattedString) {
        this.logLevel = logLevel;
        this.formattedString = formattedString;
    }

    @Override
    public String getFormattedString() {
        // Builds a new string on each call by joining the shared prefix and this constant's name.
        return FORMATTED_STRING_PREFIX + formattedString;
    }

    @Override
    public LogLevel getLogLevel() {
        // Fixed per constant at declaration; callers cannot change it at run time.
        return logLevel;
    }
}
