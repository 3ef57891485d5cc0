package app.util

class TagFilter(tag: String) {
    companion object {
        fun of(tag: String): TagFilter = TagFilter("MF $tag")
    }
}
