package app.gate;

import com.evberel.mibefen_plugin.enums.GateType;


import app.ble.InstanceHolder;
import app.ble.PluginState;
import app.ble.TicketTransmissionHolder;

import java.io.Serializable;

public abstract class AbstractGate implements Serializable
{

    public String primaryId;
    public String secondaryId;
    public String extraId;
    public final TicketTransmissionHolder config;
    public final PluginState store;
    public Long timestamp;
    public final String readerId;
    public final String readerName;
    public GateType gateType;

    /**
     * Abstract constructor
     *
     * @param gateType - type of the gate
     * @param primaryId - reader id
     * @param secondaryId - reader name
     */
    public AbstractGate(GateType gateType, String primaryId, String secondaryId)
    {
        // Called before the two getInstance lookups below and kept ahead of them.
        InstanceHolder.ensureInstance();
        this.config = TicketTransmissionHolder.getInstance();
        this.store = PluginState.getInstance();

        // primaryId becomes readerId and secondaryId becomes readerName; the primaryId and
        // secondaryId fields themselves are not set here and stay null.
        this.readerId = primaryId;
        this.readerName = secondaryId;
        this.gateType = gateType;
        // Creation time in milliseconds since the epoch.
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Final getters, not overridable by subclasses
     */
    public final GateType getGateType()
    {
        return gateType;
    }

    public abstract String getReaderId();

    public abstract String getReaderName();

    public final String getExtraId()
    {
        return extraId;
    }

    public final long getTimestamp()
    {
        // timestamp is a public Long, so setting it to null makes this unboxing throw
        // NullPointerException.
        return timestamp;
    }

}
