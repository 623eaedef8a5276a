package app.garsavik.capture

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Matches authentication / one-time-password wording.
 */
object AuthKeywordFilter {

    /**
     * Entries are regex-escaped before joining, so hyphens or dots here match literally. Every
     * entry also gets the word-boundary rule below.
     */
    val KEYWORDS = listOf(
        "otp",
        "one time password",
        "one-time password",
        "tac",
        "secure2u",
        "secure verification",
        "authorisation",
        "authorization",
        "verification code",
        "kod",
    )

    // Word-boundary, case-insensitive match so "one time password" is contiguous
    // but "token"/"kodak" don't false-match. Short tokens (otp/tac/kod) won't
    // substring-match other words either.
    private val pattern: Regex = Regex(
        "\\b(?:" + KEYWORDS.joinToString("|") { Regex.escape(it) } + ")\\b",
        RegexOption.IGNORE_CASE,
    )

    fun isAuthRelated(text: String): Boolean = pattern.containsMatchIn(text)
}
