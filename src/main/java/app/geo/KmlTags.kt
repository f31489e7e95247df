package app.geo

/**
 * The pieces of KML (XML) text the writers put together, one element a line.
 */
object KmlTags {

    fun openRoot(tag: String, vararg namespaces: String): String = "<$tag ${namespaces.joinToString(" ")}>\n"

    fun openTag(tag: String): String = "<$tag>\n"

    /** An opening tag without a line break. */
    fun openTagInline(tag: String): String = "<$tag>"

    fun openTagWithAttribute(tag: String, attr: String, value: String): String = "<$tag $attr=\"${escape(value)}\">\n"

    fun openTagWithAttr(tag: String, attr: String, value: String): String = openTagWithAttribute(tag, attr, value)

    fun closeTag(tag: String): String = "</$tag>\n"

    /** An element with its text, which the caller escapes where needed. */
    fun element(tag: String, text: String?): String = "<$tag>${text ?: ""}</$tag>\n"

    /** XML-escapes [text]; null gives an empty string. */
    fun escape(text: String?): String {
        if (text == null) return ""
        val sb = StringBuilder(text.length)
        for (c in text) {
            when (c) {
                '<' -> sb.append("&lt;")
                '>' -> sb.append("&gt;")
                '&' -> sb.append("&amp;")
                '"' -> sb.append("&quot;")
                '\'' -> sb.append("&apos;")
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }
}
