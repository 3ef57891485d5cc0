package com.fenbevio.iskilibrary.model;

import com.fenbevio.iskilibrary.tickettutorial.ItemTicketTutorial;

import java.util.List;

/**
 * Where a menu item or a start leads: a screen type with what that screen needs.
 */
public class Dispatch {
    private String type;
    private String font;
    private List<ItemMenu> menuItems;
    private ItemTicketTutorial noTicketConfiguration;
    private String url;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFont() {
        return font;
    }

    public List<ItemMenu> getMenuItems() {
        return menuItems;
    }

    public ItemTicketTutorial getNoTicketConfiguration() {
        return noTicketConfiguration;
    }

    public String getUrl() {
        return url;
    }
}
