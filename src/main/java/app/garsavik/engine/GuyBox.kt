package app.garsavik.engine

import java.time.LocalDate

object GuyBox {

    // Cumulative roll thresholds, in GuyKind.entries order.
    private const val W_BLOOP = 0.1375        // COMMON ×4 → 0.55
    private const val W_NOMNOM_END = 0.275
    private const val W_BUFFER_END = 0.4125
    private const val COMMON_END = 0.55
    private const val W_GHOSTED_END = 0.65    // RARE ×3, 0.10 each → 0.85
    private const val W_BROKE_END = 0.75
    private const val RARE_END = 0.85
    private const val W_SLEEPY_END = 0.91     // EPIC ×2, 0.06 each → 0.97
    private const val EPIC_END = 0.97
    // HIDDEN (Starry Bloop) takes the last 0.03

    // Early pity: while daysSinceFirstDraw < EARLY_PITY_DRAWS and no Epic-or-better
    // guy is owned yet, a roll below Epic is lifted to a weighted Epic/Hidden pick.
    private const val EARLY_PITY_DRAWS = 3
    private const val COLLECTION_PITY_DRAW = 7

    // Epic and Hidden guys — the pool for early-pity draws.
    private val EPIC_PLUS_POOL: List<GuyKind> = GuyKind.entries.filter {
        it.rarity == GuyRarity.EPIC || it.rarity == GuyRarity.HIDDEN
    }

    /**
     * Picks the guy earned on [date]. Deterministic:
     *  - on the 7th day after the first draw (daysSinceFirstDraw == 6), if some
     *    guys are still unowned, a weighted pick among the unowned guys;
     *  - otherwise, while [daysSinceFirstDraw] is inside the early window
     *    (0..EARLY_PITY_DRAWS-1), the roll is below Epic and no Epic-or-better
     *    guy is owned, a weighted Epic/Hidden pick;
     *  - everything else is the plain weighted roll for that date.
     */
    fun draw(
        date: LocalDate,
        ownedKinds: Set<GuyKind>,
        daysSinceFirstDraw: Int,
    ): GuyKind {
        // The roll depends only on the date, so the same inputs always give the same guy.
        val roll = roll(date.toEpochDay())
        val normal = kindForRoll(roll)

        // The pool is never empty here because at least one kind is unowned, so the pick is always
        // a new guy.
        if (daysSinceFirstDraw == COLLECTION_PITY_DRAW - 1 &&
            ownedKinds.size < GuyKind.entries.size) {
            val pool = GuyKind.entries.filter { it !in ownedKinds }
            return pickWeighted(pool, roll)
        }

        val earlyPity = daysSinceFirstDraw < EARLY_PITY_DRAWS
        val needPity = normal.rarity.let { it != GuyRarity.EPIC && it != GuyRarity.HIDDEN }
        val ownedNoEpic = ownedKinds.none {
            it.rarity == GuyRarity.EPIC || it.rarity == GuyRarity.HIDDEN
        }

        return if (earlyPity && needPity && ownedNoEpic) {
            // Pity fires only for rolls below 0.85. Rolls under 0.4 give SLEEPY, under 0.8 give
            // GONE, and 0.8–0.85 give STARRY_BLOOP.
            pickWeighted(EPIC_PLUS_POOL, roll)
        } else {
            normal
        }
    }

    /**
     * Checks must stay in ascending threshold order, since each branch relies on all earlier ones
     * having failed.
     */
    internal fun kindForRoll(roll: Double): GuyKind = when {
        roll < W_BLOOP -> GuyKind.BLOOP
        roll < W_NOMNOM_END -> GuyKind.NOMNOM
        roll < W_BUFFER_END -> GuyKind.BUFFER
        roll < COMMON_END -> GuyKind.TOASTY
        roll < W_GHOSTED_END -> GuyKind.GHOSTED
        roll < W_BROKE_END -> GuyKind.BROKE
        roll < RARE_END -> GuyKind.PAYDAY
        roll < W_SLEEPY_END -> GuyKind.SLEEPY
        roll < EPIC_END -> GuyKind.GONE
        else -> GuyKind.STARRY_BLOOP
    }

    private fun pickWeighted(pool: List<GuyKind>, roll: Double): GuyKind {
        val totalWeight = pool.sumOf { weightOf(it) }
        // The cursor lies in [0, totalWeight), so each kind gets its share of the pool's weight.
        var cursor = roll * totalWeight
        for (kind in pool) {
            cursor -= weightOf(kind)
            if (cursor < 0) return kind
        }
        // Reached only when float rounding keeps the cursor at or above zero. An empty pool would
        // throw here.
        return pool.last()
    }

    /**
     * Weights sum to 1.0: 4×0.1375 + 3×0.10 + 2×0.06 + 0.03.
     */
    private fun weightOf(kind: GuyKind): Double = when (kind.rarity) {
        GuyRarity.COMMON -> W_BLOOP
        GuyRarity.RARE -> 0.10
        GuyRarity.EPIC -> 0.06
        GuyRarity.HIDDEN -> 0.03
    }

    /**
     * Whether a draw is pending for `today`: true iff yesterday's spend stayed
     * within [dailyBudget] and yesterday isn't in [recordedEarnedDates] yet.
     */
    fun pendingDraw(
        today: LocalDate,
        spendByDay: Map<LocalDate, Double>,
        dailyBudget: Double,
        recordedEarnedDates: Set<LocalDate>,
    ): Boolean {
        val yesterday = today.minusDays(1)
        // A day with no recorded spend counts as 0 and earns a draw when the budget is at least 0.
        val spent = spendByDay[yesterday] ?: 0.0
        val earned = spent <= dailyBudget
        // Only yesterday is checked, so earlier unrecorded days never become pending.
        return earned && yesterday !in recordedEarnedDates
    }

    /**
     * Deterministic [0,1) from an epoch-day, using a SplitMix64-style mix.
     */
    private fun roll(epochDay: Long): Double {
        var x = epochDay + -7046029254386353131L  // golden-ratio increment
        x = x xor (x ushr 30)
        x *= -4658895280553007687L                // splitmix64 step 1
        x = x xor (x ushr 27)
        x *= -7723592293110705685L                // splitmix64 step 2
        x = x xor (x ushr 31)
        // Double holds 53 bits exactly, so the result is never 1.0.
        return (x ushr 11) / 9007199254740992.0  // ÷ 2^53
    }
}
