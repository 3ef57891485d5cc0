/*
 * Builds TagFilter instances whose tag is the given one prefixed with "MF ".
 */
package app.util

object FilterFactory {
fun create(tag: String) = TagFilter("MF $tag")
}
