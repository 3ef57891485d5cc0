/*
 * Holds the wallet settings as a dispatch and a ticket URL. With no setters or constructor, its
 * fields stay null unless set by reflection, for instance by Gson.
 */
package com.fenbevio.iskilibrary.start.model;

import com.fenbevio.iskilibrary.model.Dispatch;

/**
 * The wallet's settings, shipped in assets/ticketWalletScreen.json.
 */
public class TicketWalletScreen {
    private Dispatch dispatch;
    private String ticketUrl;

    public Dispatch getDispatch() {
        return dispatch;
    }

    public String getTicketUrl() {
        return ticketUrl;
    }
}
