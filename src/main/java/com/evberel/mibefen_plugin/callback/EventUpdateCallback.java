/*
 * Listener set through MibeFenApi.setEventCallback, handed a MibeFenEvent per update.
 */
package com.evberel.mibefen_plugin.callback;

import com.evberel.mibefen_plugin.enums.MibeFenEvent;

public interface EventUpdateCallback {
    void onEventUpdate(MibeFenEvent mibeFenEvent);
}
