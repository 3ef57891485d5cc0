package app.enummap

import com.evberel.mibefen_plugin.enums.MibeFenEvent

/**
 *  A wrapper as Bridge as simple [MibeFenEvent]s can be used with [BaseComponent] elements on the custom() method.
 *
 */
data class MockEventWrapper(val mibeFenEventWrapper: MibeFenEvent) : BaseComponent()
