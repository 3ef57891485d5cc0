package app.gate

import android.content.Context

/**
 * Held by MibeFenPlugin from the first init call onwards.
 */
data class MibeFenInitData(
    val applicationContext: Context,
    val accessToken: String
)
