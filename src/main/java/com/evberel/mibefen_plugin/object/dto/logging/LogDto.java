package com.evberel.mibefen_plugin.object.dto.logging;

import app.gate.AbstractGate;

import java.util.Collection;

/**
 * One log record for the backend. Parts that are not given stay null and are left out of the
 * JSON. The gates are written by JsonTicketSerializer, not by Gson's default mapping.
 */
public class LogDto {
    private PhoneDto phone;
    private TicketDto ticket;
    private SessionDto session;
    private EventDto event;
    private ConnectionDto connection;
    private transient Collection<? extends AbstractGate> gates;

    public LogDto(PhoneDto phone, EventDto event) {
        this.phone = phone;
        this.event = event;
    }

    public LogDto(PhoneDto phone, TicketDto ticket, EventDto event) {
        this(phone, event);
        this.ticket = ticket;
    }

    public LogDto(PhoneDto phone, SessionDto session, EventDto event) {
        this(phone, event);
        this.session = session;
    }

    public LogDto(PhoneDto phone, SessionDto session, EventDto event, Collection<? extends AbstractGate> gates) {
        this(phone, session, event);
        this.gates = gates;
    }

    public LogDto(EventDto event, PhoneDto phone, SessionDto session, ConnectionDto connection, TicketDto ticket) {
        this(phone, session, event);
        this.connection = connection;
        this.ticket = ticket;
    }

    public PhoneDto getPhone() {
        return phone;
    }

    public EventDto getEvent() {
        return event;
    }

    public TicketDto getTicket() {
        return ticket;
    }

    public void setTicket(TicketDto ticket) {
        this.ticket = ticket;
    }

    public Collection<? extends AbstractGate> getGates() {
        return gates;
    }
}
