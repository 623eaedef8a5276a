package app.garsavik.engine

/**
 * The order of the checks in pick sets which story wins, and only the first match is shown.
 */
object StoryEngine {

    /** Picks a single story line for the hero card. */
    fun pick(
        perDay: Double,
        yesterdaySpend: Double,
        daysUntilPayday: Int?,
        spikeCategory: String?,
        streak: Int,
        todaySpend: Double = 0.0,
    ): HomeStory {
        // Fires only when there is an allowance (perDay>0) and today's spend is
        // already past it.
        if (perDay > 0 && todaySpend > perDay) {
            return HomeStory(
                HomeStory.Kind.TODAY_OVER,
                "今天花超了，明天重新开始。",
                plantWilted = true,
            )
        }
        // Any non-positive allowance ends here, so the checks below always see perDay > 0.
        if (perDay <= 0) return HomeStory(
            HomeStory.Kind.TIGHT, "发薪前有点紧，小笔花。", plantWilted = true,
        )
        if (yesterdaySpend > perDay) return HomeStory(
            HomeStory.Kind.OVER_YESTERDAY, "昨天稍微超了点，今天重新来。", plantWilted = true,
        )
        if (spikeCategory != null) return HomeStory(
            HomeStory.Kind.SPIKE, "「$spikeCategory」最近有点多，还不用动它。", plantWilted = false,
        )
        // Payday today (0) or already past (negative) never gets this story.
        if (daysUntilPayday != null && daysUntilPayday in 1..PAYDAY_SOON_DAYS) {
            val whenText = if (daysUntilPayday == 1) "明天" else "$daysUntilPayday 天后"
            return HomeStory(
                HomeStory.Kind.PAYDAY_SOON, "发薪日${whenText}到，你在正轨上。", plantWilted = false,
            )
        }
        // Only an exact milestone fires. A streak of 8 falls through to ALL_GOOD.
        if (streak in MILESTONES) return HomeStory(
            HomeStory.Kind.STREAK, "连续 $streak 天守住，植物很开心。", plantWilted = false,
        )
        return HomeStory(HomeStory.Kind.ALL_GOOD, "今天看起来很稳。", plantWilted = false)
    }

    /** Yesterday's unspent allowance, or null if there is none. */
    fun settlement(perDay: Double, yesterdaySpend: Double): Double? {
        if (perDay <= 0) return null
        // Example: perDay 20, yesterday 12.50 gives 7.50. Spending exactly the allowance gives
        // null.
        val diff = perDay - yesterdaySpend
        return if (diff > 0) diff else null
    }

    /** Streak lengths that get their own story. */
    private val MILESTONES = listOf(3, 7, 14, 30)
    /** The payday story fires when payday is between 1 and this many days away. */
    const val PAYDAY_SOON_DAYS = 3
    /** A category must be at least this N× its usual weekly amount to count as a spike… */
    const val SPIKE_RATIO = 1.5
    /** …AND exceed its usual by at least this much RM. */
    const val SPIKE_MIN_EXCESS_RM = 30.0

    /** The category that spiked most vs the user's own normal, or null if nothing notable. */
    fun findSpike(lastWeek: Map<String, Double>, usualWeek: Map<String, Double>): String? =
        lastWeek.mapNotNull { (cat, amt) ->
            val usual = usualWeek[cat] ?: 0.0
            val excess = amt - usual
            // A category with no usual amount never spikes. Usual 40 and last week 70 is a spike
            // (×1.75, +30). Usual 100 and last week 140 is not, because ×1.4 is under the ratio.
            if (usual > 0 && amt >= SPIKE_RATIO * usual && excess >= SPIKE_MIN_EXCESS_RM) cat to excess else null
        }.maxByOrNull { it.second }?.first
}
