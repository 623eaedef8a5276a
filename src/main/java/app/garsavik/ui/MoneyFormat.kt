package app.garsavik.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import app.garsavik.parse.Direction
import java.util.Locale
import kotlin.math.abs

// ---------------------------------------------------------------------------
// Formatting helpers (tabular figures for aligned money columns).
// ---------------------------------------------------------------------------

/** Styling for money figures so every RM amount aligns on the decimal. */
val tabularStyle = TextStyle(fontFeatureSettings = "tnum")

/**
 * Two decimals with comma grouping; Locale.US keeps the separators fixed on any device locale,
 * e.g. 15480.5 gives 15,480.50.
 */
fun formatRm(amount: Double): String = "%,.2f".format(Locale.US, amount)

/** A whole-ringgit display, using the Unicode minus sign for negatives (`−RM 1,650`). */
fun formatRmWhole(amount: Double): String {
    // The sign is picked before abs, so only one minus shows; -0.4 still prints −RM 0.
    val sign = if (amount < 0) "−RM " else "RM "
    return sign + "%,.0f".format(Locale.US, abs(amount))
}

/**
 * A compact label for [amount]: no decimals by default (`15,480`), with 2dp (`15,480.50`) when the
 * amount has cents.
 */
fun formatRmCompact(amount: Double): String =
    if (amount % 1.0 == 0.0) "%,.0f".format(Locale.US, amount) else formatRm(amount)

fun formatRmSigned(direction: Direction, amount: Double): String {
    val sign = if (direction == Direction.IN) "+" else "−" // typographic minus for outgoing
    return "${sign}RM ${formatRm(amount)}"
}

/** The ordinal-st/nd/rd/th suffix for a day of the month. */
fun ordinal(day: Int): String {
    val suffix = when {
        // Checked before the last-digit rules so 11, 12 and 13 get th, while 21 gets st.
        day in 11..13 -> "th"
        day % 10 == 1 -> "st"
        day % 10 == 2 -> "nd"
        day % 10 == 3 -> "rd"
        else -> "th"
    }
    return "$day$suffix"
}

/** [base] with a bold tabular figures face — the big balance NUMBER. */
fun bigNumberStyle(base: TextStyle): TextStyle =
    base.copy(fontWeight = FontWeight.Bold, fontFeatureSettings = "tnum")
