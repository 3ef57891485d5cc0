package com.fenbevio.iskilibrary.tickettutorial;

/**
 * The tutorial that the ticket wallet shows while it is empty. Gson fills it from the wallet's
 * settings (dispatch.noTicketConfiguration).
 */
public class ItemTicketTutorial {
    private String title;
    private String text;

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
