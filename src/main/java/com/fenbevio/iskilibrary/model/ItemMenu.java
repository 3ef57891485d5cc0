/*
 * A menu entry: the text to show and the Dispatch it opens.
 */
package com.fenbevio.iskilibrary.model;

public class ItemMenu {
    private String text;
    private Dispatch dispatch;

    public String getText() {
        return text;
    }

    public Dispatch getDispatch() {
        return dispatch;
    }
}
