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
     * @param readerId - reader id
     * @param readerName - reader name
     */
    public AbstractGate(GateType gateType, String readerId, String readerName)
    {
        // Called before the two getInstance lookups below and kept ahead of them.
        InstanceHolder.ensureInstance();
        this.config = TicketTransmissionHolder.getInstance();
        this.store = PluginState.getInstance();

        // The primaryId and secondaryId fields are not set here and stay null.
        this.readerId = readerId;
        this.readerName = readerName;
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
