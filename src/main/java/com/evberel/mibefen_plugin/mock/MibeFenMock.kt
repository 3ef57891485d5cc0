/*
 * Declares a mock of the plugin. One method takes error, event and state callbacks together. Each
 * remaining method takes a DelayConfig and either names a fixed scenario or takes a
 * caller-supplied list.
 */
package com.evberel.mibefen_plugin.mock

import app.enummap.BaseComponent
import com.evberel.mibefen_plugin.callback.ErrorUpdateCallback
import com.evberel.mibefen_plugin.callback.EventUpdateCallback
import com.evberel.mibefen_plugin.callback.StateUpdateCallback
import com.evberel.mibefen_plugin.enums.MibeFenError
import com.evberel.mibefen_plugin.enums.MibeFenEvent
import com.evberel.mibefen_plugin.enums.MibeFenState

interface MibeFenMock {
    /**
     * All three callbacks arrive in one call. Their types match the error, event and state lists
     * taken below.
     */
    fun registerListeners(errorCallback: ErrorUpdateCallback,
                  eventCallback: EventUpdateCallback,
                          stateChangeCallback: StateUpdateCallback)
    fun startup(delayConfig: DelayConfig)
    fun fullLifecycleWithPassage(delayConfig: DelayConfig)
    fun offlineStartup(delayConfig: DelayConfig)
    fun ticketInvalid(delayConfig: DelayConfig)
    fun cleanPassage(delayConfig: DelayConfig)
    fun customErrors(errors: List<MibeFenError>, delayConfig: DelayConfig)
    fun customEvents(events: List<MibeFenEvent>, delayConfig: DelayConfig)
    fun customStates(states: List<MibeFenState>, delayConfig: DelayConfig)
    /**
     * Takes one mixed BaseComponent list instead of a single-type list like the three methods
     * above.
     */
    fun custom(errorEventStateWrapperItems: List<BaseComponent>, delayConfig: DelayConfig)
}
