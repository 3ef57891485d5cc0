/*
 * Binds each gate event to the name used in its string form, which is read directly through the
 * public formattedString field.
 */
package com.evberel.mibefen_plugin.enums;

public enum MibeFenEvent {
    TICKET_PASSED("TicketPassed"),
    GATE_IN_USE("GateInUse"),
    GATE_ACCESS_COMPLETED("GateAccessCompleted"),
    TICKET_VALID("TicketValid"),

    ;

    public final String formattedString;

    MibeFenEvent(String formattedString) {
        this.formattedString = formattedString;
    }
}
