package app.util

val HEX_DIGITS = "0123456789abcdef".toCharArray()

fun ByteArray.toHexString(): String {
    val result = CharArray(size * 2)
    var idx = 0
    for (b in this) {
        val bi = b.toInt() and 0xff
        result[idx++] = HEX_DIGITS[bi / 16]
        result[idx++] = HEX_DIGITS[bi % 16]
    }
    return result.joinToString("")
}
