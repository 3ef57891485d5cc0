/*
 * Renders bytes as lowercase hex, two characters per byte, high digit first.
 */
package app.util

object HexUtil {
val HEX_DIGITS = "0123456789abcdef".toCharArray()

fun toHexString(bytes: ByteArray): String {
    val result = CharArray(bytes.size * 2)
    var idx = 0
    for (b in bytes) {
        // Masking turns -1 into 255, written as "ff".
        val bi = b.toInt() and 0xff
        result[idx++] = HEX_DIGITS[bi / 16]
        result[idx++] = HEX_DIGITS[bi % 16]
    }
    return result.joinToString("")
}
}
