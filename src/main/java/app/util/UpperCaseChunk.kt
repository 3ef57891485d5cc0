/*
 * Function object that uppercases a string, used as a joinToString transform.
 */
package app.util

object UpperCaseChunk : (String) -> String {
    override fun invoke(chunk: String): String {
        return chunk.uppercase()
    }
}
