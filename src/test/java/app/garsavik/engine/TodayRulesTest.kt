/*
 * Checks the Today tab's pure rules. StoryEngine.settlement returns what was left of a daily
 * budget, or null when nothing was left. GuyBox.pendingDraw decides whether today's drop is still
 * owed. FinancialEngine spreads a payment across its coverage days, adds overlapping spreads per
 * day, and turns daily spend into a buffer.
 */
package app.garsavik.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate

/** The rules the Today tab rests on: settlement, the daily drop and spreading a payment. */
class TodayRulesTest {
    /**
     * Every case is computed relative to this fixed day.
     */
    private val day = LocalDate.of(2025, 5, 10)

    @Test fun settlementIsOnlyWhatYesterdayLeftUnspent() {
        // Budget 20, spent 12.5: 7.5 is left over.
        assertEquals(7.5, StoryEngine.settlement(20.0, 12.5)!!, 1e-9)
        assertNull(StoryEngine.settlement(20.0, 20.0))
        assertNull(StoryEngine.settlement(20.0, 25.0))
        // Null whenever nothing is left, including a zero budget with zero spend.
        assertNull(StoryEngine.settlement(0.0, 0.0))
        // Going over wilts the plant; a quiet day does not.
        assertTrue(StoryEngine.pick(20.0, 0.0, null, null, 0, todaySpend = 25.0).plantWilted)
        assertFalse(StoryEngine.pick(20.0, 0.0, null, null, 0, todaySpend = 5.0).plantWilted)
    }

    @Test fun dropIsPendingOnlyForAnUnrecordedDayWithinBudget() {
        val yesterday = day.minusDays(1)
        // With no spend recorded for yesterday, the drop is still owed.
        assertTrue(GuyBox.pendingDraw(day, emptyMap(), 20.0, emptySet()))
        assertTrue(GuyBox.pendingDraw(day, mapOf(yesterday to 20.0), 20.0, emptySet()))
        // Spending exactly the budget still earns a drop; 0.01 over does not.
        assertFalse(GuyBox.pendingDraw(day, mapOf(yesterday to 20.01), 20.0, emptySet()))
        // Once yesterday is in the set, no drop is pending.
        assertFalse(GuyBox.pendingDraw(day, emptyMap(), 20.0, setOf(yesterday)))
    }

    @Test fun coverageShareSpreadsEvenlyAndOverlapsAdd() {
        // 300 over 30 days from day gives 10 per day, from day to day + 29.
        val share = FinancialEngine.coverageShare(300.0, 30, day)
        assertEquals(30, share.size)
        assertEquals(10.0, share[day]!!, 1e-9)
        assertEquals(10.0, share[day.plusDays(29)]!!, 1e-9)
        assertNull(share[day.plusDays(30)])
        // Zero coverage days puts the whole amount on the start day.
        assertEquals(mapOf(day to 300.0), FinancialEngine.coverageShare(300.0, 0, day))
        val byDay = FinancialEngine.amortizedSpendByDay(
            listOf(AmortizableOutflow(300.0, 30, day), AmortizableOutflow(12.5, 1, day)),
        )
        // Both spreads add up on the first day: 10 + 12.5; the next day has only the 10.
        assertEquals(22.5, byDay[day]!!, 1e-9)
        assertEquals(10.0, byDay[day.plusDays(1)]!!, 1e-9)
        // A light day carries a heavy one (20 − 5 + 20 − 35 = 0); a quiet third day adds 20, less what goals hold.
        val twoDays = mapOf(day to 5.0, day.plusDays(1) to 35.0)
        // Evaluated on day + 2, only the two recorded days count.
        assertEquals(0.0, FinancialEngine.freedomBuffer(twoDays, 20.0, emptyList(), day.plusDays(2)), 1e-9)
        // On day + 3, the quiet third day adds 20; the goal's 5 saved brings it to 15.
        assertEquals(15.0, FinancialEngine.freedomBuffer(twoDays, 20.0, listOf(Goal("g", 100.0, 5.0, 0.0)), day.plusDays(3)), 1e-9)
    }
}
