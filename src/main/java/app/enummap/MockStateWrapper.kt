package app.enummap

import com.evberel.mibefen_plugin.enums.MibeFenState

/**
 *  A wrapper as Bridge for simple [MibeFenState]s. Will be used on the custom() method with [BaseComponent] elements.
 *
 */
data class MockStateWrapper(val mibeFenState: MibeFenState) : BaseComponent()
