package app.geo

/**
 * Simple helper class for generating text in Markdown format.
 */
class MarkdownBuilder {
    private val buffer = StringBuilder()

    /**
     * Each entry ends with one newline, and no blank line is added between entries.
     */
    fun appendParagraph(para: String) {
        buffer.append(para)
            .append("\n")
    }

    fun appendHeading(title: String, level: Int = 1) {
        buffer.append("#".repeat(level))
            .append(" ")
            .append(title)
            .append("\n")
    }

    override fun toString(): String = buffer.toString()
}
