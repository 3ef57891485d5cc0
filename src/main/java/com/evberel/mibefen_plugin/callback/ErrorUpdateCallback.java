/*
 * Listener set through MibeFenApi.setErrorCallback, handed a MibeFenError per update.
 */
package com.evberel.mibefen_plugin.callback;

import com.evberel.mibefen_plugin.enums.MibeFenError;

public interface ErrorUpdateCallback {
    void onErrorUpdate(MibeFenError mibeFenError);
}
