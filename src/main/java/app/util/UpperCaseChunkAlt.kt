package app.util

object UpperCaseChunkAlt : (String) -> String {
    override fun invoke(chunk: String): String {
        return chunk.uppercase()
    }
}
