/*
 * Listener set through MibeFenApi.setStateCallback, handed a MibeFenState such as OFF or RUNNING.
 */
package com.evberel.mibefen_plugin.callback;

import com.evberel.mibefen_plugin.enums.MibeFenState;

public interface StateUpdateCallback {
    void onStateUpdate(MibeFenState mibeFenState);
}
