/*
 * Maps five listed code strings to integers and returns -1 for any other string; the object
 * forwards to the extension.
 */
package gate

fun String.mapCode() : Int {
    when (this) {
        "0" -> return 0
        "18" -> return 2
        "19" -> return 3
        "20" -> return 4
        "22" -> return 6
    }
    return -1
}

object CodeMapper {
    fun mapCode(code: String): Int = code.mapCode()
}
