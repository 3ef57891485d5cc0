package com.evberel.mibefen_plugin.callback;

import com.evberel.mibefen_plugin.object.MibeFenTicket;

import java.util.Optional;

/**
 * Receives the result of an asynchronous ticket download; empty when it failed.
 */
public interface MibeFenTicketDownloadCallback {
    void onTicketProcessed(Optional<MibeFenTicket> ticket);
}
