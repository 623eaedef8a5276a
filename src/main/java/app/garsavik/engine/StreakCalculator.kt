package app.garsavik.engine

import java.time.LocalDate

object StreakCalculator {

    /** Counts intact days walking back from yesterday to the earliest known day.
     *
     * A day counts as intact when EITHER:
     *  - its spend (a missing day counts as zero) stayed within [dailyBudget], or
     *  - it is one of the [careDays].
     *
     * Up to [GRACE_DAYS] slip days within a rolling [GRACE_WINDOW_DAYS]-day window are skipped:
     * they don't add to the streak, but they don't end it either. */
    fun rhythm(
        spendByDay: Map<LocalDate, Double>,
        dailyBudget: Double,
        careDays: Set<LocalDate>,
        today: LocalDate,
    ): Int {
        // The walk stops at the earliest spend or care day. With neither there is nothing to
        // count, so the result is 0.
        val first = (spendByDay.keys.minOrNull() to careDays.minOrNull())
            .let { (a, b) -> listOfNotNull(a, b).minOrNull() } ?: return 0
        var count = 0
        val gracedDays = ArrayDeque<LocalDate>()
        // Today is left out because its spend can still change.
        var day = today.minusDays(1)
        while (!day.isBefore(first)) {
            val intact = (spendByDay[day] ?: 0.0) <= dailyBudget || (day in careDays)
            if (!intact) {
                // Graced days are all later than day, so this counts the slips within the 30 days
                // after it. A third slip in that span ends the streak.
                val used = gracedDays.count { it.isBefore(day.plusDays(GRACE_WINDOW_DAYS)) }
                if (used < GRACE_DAYS) gracedDays.add(day) else break
            } else {
                count++
            }
            day = day.minusDays(1)
        }
        return count
    }

    /** Slip days forgiven within a rolling [GRACE_WINDOW_DAYS]-day window. */
    const val GRACE_DAYS = 2
    const val GRACE_WINDOW_DAYS = 30L
    /** Plant growth stage (0 to 4) from the rhythm streak. */
    fun plantStage(streak: Int): Int = when {
        // These thresholds match the STREAK story milestones 3, 7, 14 and 30.
        streak >= 30 -> 4
        streak >= 14 -> 3
        streak >= 7 -> 2
        streak >= 3 -> 1
        else -> 0
    }
}
