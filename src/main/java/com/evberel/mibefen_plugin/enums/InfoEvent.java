/*
 * Lets flow milestones be logged through Loggable, with each constant fixing its level and the
 * text that follows the shared prefix.
 */
package com.evberel.mibefen_plugin.enums;

/**
 * Informational log entries of the flow. The logged form adds a prefix, so TICKET_PASSED logs as
 * "InfoEvent.TicketPassed".
 */
public enum InfoEvent implements Loggable {
    /**
     * All constants log at INFO, so by LogLevel's ordering they are dropped only when the
     * configured level is WARNING or ERROR.
     */
    START_MOBILE_FLOW(LogLevel.INFO, "StartMobileFlow"),
    START_MOBILE_FLOW_SUCCEEDED(LogLevel.INFO, "StartMobileFlowSucceeded"),
    STOP_MOBILE_FLOW(LogLevel.INFO, "StopMobileFlow"),
    TICKET_PASSED(LogLevel.INFO, "TicketPassed"),
    TICKET_VALID(LogLevel.INFO, "TicketValid"),
    GATE_IN_USE(LogLevel.INFO, "GateInUse"),
    GATE_ACCESS_COMPLETED(LogLevel.INFO, "GateAccessCompleted"),
    CONNECTION_READY_FOR_TICKET_TRANSMISSION(LogLevel.INFO, "ConnectionReadyForTicketTransmission"),
    /**
     * The lone semicolon closes the constant list; new constants go above it.
     */
    ;

    private static final String FORMATTED_STRING_PREFIX = "InfoEvent.";

    private final LogLevel logLevel;
    private final String formattedString;

    InfoEvent(LogLevel logLevel, String formattedString) {
        this.logLevel = logLevel;
        this.formattedString = formattedString;
    }

    @Override
    public String getFormattedString() {
        return FORMATTED_STRING_PREFIX + formattedString;
    }

    @Override
    public LogLevel getLogLevel() {
        return logLevel;
    }
}
