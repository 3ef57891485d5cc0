package app.util

fun create(tag: String) = TagFilter("MF $tag")
