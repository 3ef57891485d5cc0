/*
 * Immutable description of the device a log record is sent from: every field is set once by the
 * constructor, and the class has no setters or getters.
 */
package com.evberel.mibefen_plugin.object.dto.logging;

import com.evberel.mibefen_plugin.enums.OsType;

/**
 * The phone and plugin installation a log record comes from.
 */
public class PhoneDto {
    private final OsType osType;
    private final String deviceId;
    private final String deviceName;
    private final String manufacturer;
    private final String model;
    private final String marketingName;

    /**
     * No argument is checked, so null values are stored as given.
     */
    public PhoneDto(OsType osType, String deviceId, String deviceName, String manufacturer, String model, String marketingName) {
        this.osType = osType;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.manufacturer = manufacturer;
        this.model = model;
        this.marketingName = marketingName;
    }
}
