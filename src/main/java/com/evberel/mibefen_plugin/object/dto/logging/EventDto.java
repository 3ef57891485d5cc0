/*
 * Carries a message's level, text and timestamp plus app, OS, locale and battery details; LogDto
 * holds it as the event part of a log record.
 */
package com.evberel.mibefen_plugin.object.dto.logging;

import com.evberel.mibefen_plugin.enums.GateType;
import com.evberel.mibefen_plugin.enums.LogLevel;

/**
 * The logged message with the app state at that moment. The beacon and session part is set only
 * for messages about a gate.
 */
public class EventDto {
    private final String appName;
    private final String appVersion;
    private final String pluginVersion;
    private final String osVersion;
    private final String locale;
    private final LogLevel logLevel;
    private final String message;
    /**
     * Boxed, so it may be null when no battery level is passed, whereas timestamp is primitive and
     * always present.
     */
    private final Integer batteryLevel;
    private final long timestamp;
    /**
     * The fields from here down are not final and are set only by the longer constructor; with the
     * shorter one they stay null.
     */
    private Integer beaconId;
    private Long beaconNumber;
    private GateType gateType;
    private String sessionId;
    private Boolean verbose;
    private Boolean proximityCovered;

    public EventDto(String appName, String appVersion, String pluginVersion, String osVersion, String locale, LogLevel logLevel, String message, Integer batteryLevel, long timestamp) {
        this.appName = appName;
        this.appVersion = appVersion;
        this.pluginVersion = pluginVersion;
        this.osVersion = osVersion;
        this.locale = locale;
        this.logLevel = logLevel;
        this.message = message;
        this.batteryLevel = batteryLevel;
        this.timestamp = timestamp;
    }

    public EventDto(String appName, String appVersion, String pluginVersion, String osVersion, String locale, LogLevel logLevel, String message, Integer batteryLevel, long timestamp, Integer beaconId, Long beaconNumber, GateType gateType, String sessionId, Boolean verbose, Boolean proximityCovered) {
        // Chains to the nine-argument constructor for the common fields, so the final fields are
        // assigned in one place and only the gate fields are added here.
        this(appName, appVersion, pluginVersion, osVersion, locale, logLevel, message, batteryLevel, timestamp);
        this.beaconId = beaconId;
        this.beaconNumber = beaconNumber;
        this.gateType = gateType;
        this.sessionId = sessionId;
        this.verbose = verbose;
        this.proximityCovered = proximityCovered;
    }
}
