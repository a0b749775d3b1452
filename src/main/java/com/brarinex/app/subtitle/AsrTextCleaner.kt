/*
 * Strips unknown-token markers and bracketed noise tags such as [music] from recognised speech,
 * then collapses whitespace into single spaces.
 */
package com.brarinex.app.subtitle

object AsrTextCleaner {
    private val unknownTokenRegex = Regex("(?i)\\[\\s*unk\\s*]|<unk>")
    private val noiseTagRegex = Regex(
        "(?i)\\[\\s*(?:blank[_\\s-]*audio|silence|music|noise|applause|laughter)\\s*]",
    )
    private val whitespaceRegex = Regex("\\s+")

    /**
     * Tags become spaces rather than vanishing, so neighbouring words stay separated before the
     * final collapse.
     */
    fun clean(text: String?): String {
        if (text.isNullOrBlank()) return ""
        return text
            .replace(unknownTokenRegex, " ")
            .replace(noiseTagRegex, " ")
            .replace(whitespaceRegex, " ")
            .trim()
    }
}
