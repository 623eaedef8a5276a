package app.garsavik.capture

import kotlin.math.abs

/**
 * Assembles a notification's title and body from its public text fields.
 */
object NotificationContent {
    /**
     * ifBlank treats a whitespace-only title as missing. The result is blank when both fields are
     * blank.
     */
    fun extractTitle(parts: NotificationParts): String =
        parts.title.ifBlank { parts.titleBig }

    /**
     * Returns the first non-blank of: `bigText`, `text`, the non-blank text
     * lines joined with "\n", the non-blank message texts joined with "\n";
     * otherwise `subText`.
     */
    fun extractBody(parts: NotificationParts): String {
        // bigText wins even when text is also set. A whitespace-only field counts as blank and is
        // skipped.
        if (parts.bigText.isNotBlank()) return parts.bigText
        if (parts.text.isNotBlank()) return parts.text
        val lines = parts.textLines.filter { it.isNotBlank() }
        if (lines.isNotEmpty()) return lines.joinToString("\n")
        val messages = parts.messageTexts.filter { it.isNotBlank() }
        if (messages.isNotEmpty()) return messages.joinToString("\n")
        // subText is returned unchecked, so the body may be empty or blank.
        return parts.subText
    }

    /**
     * True iff [existing] already contains a raw notification from
     * [packageName] posted within [toleranceMs] of [postTime].
     *
     * No body or hash is compared, so two different notifications from the
     * same package posted within the tolerance count as one.
     */
    fun hasMatchingRaw(
        existing: List<RawKey>,
        packageName: String,
        postTime: Long,
        toleranceMs: Long = 1_000L,
    ): Boolean = existing.any { it.packageName == packageName && abs(it.timestamp - postTime) <= toleranceMs }
}
