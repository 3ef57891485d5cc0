/*
 * Carries a list of ticket URL strings and has no setter.
 */
package com.fenbevio.iskilibrary.ticketwallet;

import java.util.List;

public class Response {
    private List<String> ticketUrls;

    public List<String> getTicketUrls() {
        return ticketUrls;
    }
}
