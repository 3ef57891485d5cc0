/*
 * Immutable record of one flow session and the thresholds and RSSI limits it was started with,
 * filled only through the constructor.
 */
package com.evberel.mibefen_plugin.object.dto.logging;

/**
 * The flow session and the init parameters it runs with.
 */
public class SessionDto {
    private final String sessionId;
    private final Integer phoneCategory;
    /**
     * A primitive long, so unlike the boxed Integer fields around it this value can never be null
     * and always holds a number.
     */
    private final long evaluationParameter;
    private final Integer evaluationThreshold;
    private final Integer androidThreshold;
    private final Integer iOsThreshold;
    private final String evaluationVersion;
    private final Integer connectionRssi;
    private final Integer disconnectionRssi;
    private final Integer reconnectionTimeout;

    /**
     * Arguments are stored as given without checks; a null Integer stays null rather than becoming
     * zero, so an unset limit stays distinguishable from a limit of 0.
     */
    public SessionDto(String sessionId, Integer phoneCategory, long evaluationParameter, Integer evaluationThreshold, Integer androidThreshold, Integer iOsThreshold, String evaluationVersion, Integer connectionRssi, Integer disconnectionRssi, Integer reconnectionTimeout) {
        this.sessionId = sessionId;
        this.phoneCategory = phoneCategory;
        this.evaluationParameter = evaluationParameter;
        this.evaluationThreshold = evaluationThreshold;
        this.androidThreshold = androidThreshold;
        this.iOsThreshold = iOsThreshold;
        this.evaluationVersion = evaluationVersion;
        this.connectionRssi = connectionRssi;
        this.disconnectionRssi = disconnectionRssi;
        this.reconnectionTimeout = reconnectionTimeout;
    }
}
