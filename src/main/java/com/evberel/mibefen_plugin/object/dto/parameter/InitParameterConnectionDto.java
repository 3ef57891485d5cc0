/*
 * Connection settings read from the init JSON; each field stays null when the JSON omits it, and
 * the getters return the fields unchanged.
 */
package com.evberel.mibefen_plugin.object.dto.parameter;

/**
 * RSSI limits and reconnection timeout for gate connections.
 */
public class InitParameterConnectionDto {
    public Integer connectRssi;
    public Integer disconnectRssi;
    public Integer reconnectionTimeout;

    public Integer getConnectRssi() {
        return connectRssi;
    }

    public Integer getDisconnectRssi() {
        return disconnectRssi;
    }

    public Integer getReconnectionTimeout() {
        return reconnectionTimeout;
    }
}
