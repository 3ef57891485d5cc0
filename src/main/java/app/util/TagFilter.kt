/*
 * Sends log lines to android.util.Log under one fixed tag, with plain, two-part, throwable, lambda
 * and structured overloads; of() prefixes the tag with "MF ", the same as FilterFactory.create.
 */
package app.util

import android.util.Log

class TagFilter(private val tag: String) {
    companion object {
        @JvmStatic
        fun of(tag: String): TagFilter = TagFilter("MF $tag")
    }

    /**
     * Messages go through toString, so a null message logs the text "null" rather than failing.
     */
    fun d(msg: String?) { Log.d(tag, msg.toString()) }
    fun i(msg: String?) { Log.i(tag, msg.toString()) }
    fun e(msg: String?) { Log.e(tag, msg.toString()) }
    fun i(source: String?, msg: String?) { Log.i(tag, "$source | $msg") }
    fun e(t: Throwable?, msg: String?) { Log.e(tag, msg.toString(), t) }
    fun w(t: Throwable?, msg: String?) { Log.w(tag, msg.toString(), t) }
    fun d(msg: () -> String) { Log.d(tag, msg()) }
    fun i(msg: () -> String) { Log.i(tag, msg()) }
    fun e(msg: () -> String) { Log.e(tag, msg()) }

    // Component, API name, then the message parts, e.g. ids and the text, joined with " | "
    fun debug(source: String?, api: String?, vararg parts: Any?) { Log.d(tag, join(source, api, parts)) }
    /**
     * trace logs at verbose level via Log.v.
     */
    fun trace(source: String?, api: String?, vararg parts: Any?) { Log.v(tag, join(source, api, parts)) }
    fun error(source: String?, api: String?, vararg parts: Any?) { Log.e(tag, join(source, api, parts)) }

    /**
     * Example: join("Scan", "start", 3, null) yields "Scan | start | 3 | null".
     */
    private fun join(source: String?, api: String?, parts: Array<out Any?>) = (listOf(source, api) + parts).joinToString(" | ")
}
