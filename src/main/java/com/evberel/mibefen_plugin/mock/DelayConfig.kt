/*
 * Holds one mutable delay per named status or event, 38 in all, each a java.time.Duration starting
 * at one second. The class has no logic of its own and only stores values for the code that reads
 * them.
 */
package com.evberel.mibefen_plugin.mock

import java.time.Duration

/**
 * Built with the no-argument constructor; every property can be reassigned later, so a caller
 * changes only the delays it needs and leaves the rest at one second.
 */
class DelayConfig {
    /**
     * Assigned values are not checked, so a zero or negative Duration is stored as given. Duration
     * is immutable, so a stored value cannot change in place; only reassigning the property
     * changes it.
     */
    var delayBeforeTicketPassed: Duration = Duration.ofSeconds(1)
    var delayBeforeTicketValid: Duration = Duration.ofSeconds(1)
    var delayBeforeGateAccessCompleted: Duration = Duration.ofSeconds(1)
    var delayBeforeGateGateInUse: Duration = Duration.ofSeconds(1)
    var delayBeforeOff: Duration = Duration.ofSeconds(1)
    var delayBeforeRunning: Duration = Duration.ofSeconds(1)
    var delayBeforePreparing: Duration = Duration.ofSeconds(1)
    var delayBeforeRunningWithIssues: Duration = Duration.ofSeconds(1)
    var delayBeforeLocationPermissionMissing: Duration = Duration.ofSeconds(1)
    var delayBeforeLocationServicesDisabled: Duration = Duration.ofSeconds(1)
    var delayBeforeBluetoothNotActive: Duration = Duration.ofSeconds(1)
    var delayBeforeBluetoothPermissionMissing: Duration = Duration.ofSeconds(1)
    var delayBeforeBatteryOptimizationActive: Duration = Duration.ofSeconds(1)
    var delayBeforeDeviceOffline: Duration = Duration.ofSeconds(1)
    var delayBeforeTicketDownloadLimitExceeded: Duration = Duration.ofSeconds(1)
    var delayBeforeUnsupportedDevice: Duration = Duration.ofSeconds(1)
    var delayBeforeGeneralError: Duration = Duration.ofSeconds(1)
    var delayBeforeTicketInvalid: Duration = Duration.ofSeconds(1)
    var delayBeforeInvalidTicketUrl: Duration = Duration.ofSeconds(1)
    var delayBeforeInvalidMibeFenToken: Duration = Duration.ofSeconds(1)
    var delayBeforePluginOutdated: Duration = Duration.ofSeconds(1)
    var delayBeforePluginOutdatedSoon: Duration = Duration.ofSeconds(1)
    var delayBeforeTicketTransmissionError: Duration = Duration.ofSeconds(1)
    var delayBeforePassageTimeout: Duration = Duration.ofSeconds(1)
    var delayBeforeTicketParsingError: Duration = Duration.ofSeconds(1)
    var delayBeforeUnknownDevice: Duration = Duration.ofSeconds(1)
    var delayBeforeInsufficientBattery: Duration = Duration.ofSeconds(1)
    var delayBeforeRfidDetected: Duration = Duration.ofSeconds(1)
    var delayBeforeBleNotAvailable: Duration = Duration.ofSeconds(1)
    var delayBeforeTicketErrorAreaFull: Duration = Duration.ofSeconds(1)
    var delayBeforeTicketErrorWrongLocation: Duration = Duration.ofSeconds(1)
    var delayBeforeTicketErrorWrongTime: Duration = Duration.ofSeconds(1)
    var delayBeforeTicketErrorBlocked: Duration = Duration.ofSeconds(1)
    var delayBeforeTicketErrorDoubleUsage: Duration = Duration.ofSeconds(1)
    var delayBeforeTicketErrorExpired: Duration = Duration.ofSeconds(1)
    var delayBeforeTicketErrorTooLessRemainingValue: Duration = Duration.ofSeconds(1)
    var delayBeforeTicketErrorTicketUnknown: Duration = Duration.ofSeconds(1)
    /**
     * This is the last property. All of them share one type and one default, so a new delay
     * follows the same pattern and needs no other change in this class.
     */
    var delayBeforeTicketErrorInvalidHereNow: Duration = Duration.ofSeconds(1)
}
