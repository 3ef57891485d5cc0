/*
 * Declares the operations MibeFenPlugin forwards to: setup, fetching a MibeFenTicket by download
 * URL, starting and stopping the flow with it, and a getter and setter for each of the error,
 * event and state listeners.
 */
package app.mibefen;

import com.evberel.mibefen_plugin.callback.ErrorUpdateCallback;
import com.evberel.mibefen_plugin.callback.EventUpdateCallback;
import com.evberel.mibefen_plugin.callback.MibeFenTicketDownloadCallback;
import com.evberel.mibefen_plugin.callback.StateUpdateCallback;
import com.evberel.mibefen_plugin.object.MibeFenTicket;

import java.util.Optional;

/**
 * The plugin's internal API, which MibeFenPlugin calls after init.
 */
public interface MibeFenApi {

    boolean initialize();

    Optional<MibeFenTicket> getTicket(String downloadUrl);

    /**
     * Asynchronous form of getTicket: instead of a returned Optional, the result reaches the
     * callback's onTicketProcessed.
     */
    void getTicketAsync(String downloadUrl, MibeFenTicketDownloadCallback mibeFenTicketDownloadCallback);

    Optional<String> startFlow(MibeFenTicket ticket, Boolean... args);

    void stopMibeFen();

    Optional<MibeFenTicket> getCurrentTicket();

    ErrorUpdateCallback getErrorCallback();

    void setErrorCallback(ErrorUpdateCallback errorCallback);

    EventUpdateCallback getEventCallback();

    void setEventCallback(EventUpdateCallback eventCallback);

    StateUpdateCallback getStateCallback();

    void setStateCallback(StateUpdateCallback stateCallback);
}
