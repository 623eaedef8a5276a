package app.garsavik.engine

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules the Space tab rests on: what can go into goals, and which guy a day draws. */
class GoalRulesTest {
    private val days = (0L until 20_000L).map { LocalDate.ofEpochDay(it) }

    @Test fun allocatableAndMaxDepositAcrossGoals() {
        val a = Goal("a", 2000.0, 300.0, 0.0)
        val b = Goal("b", 400.0, 350.0, 0.0)
        val full = Goal("c", 100.0, 150.0, 0.0)
        val goals = listOf(a, b, full)
        // Everything saved in every goal comes off balance − buffer: 2000 − 500 − 800.
        assertEquals(700.0, FinancialEngine.allocatable(2000.0, 500.0, goals), 1e-9)
        assertEquals(0.0, FinancialEngine.allocatable(1000.0, 500.0, goals), 1e-9)
        // Capped by the free money, by what the goal still needs, and never negative.
        assertEquals(700.0, FinancialEngine.maxDeposit(a, 2000.0, 500.0, goals), 1e-9)
        assertEquals(50.0, FinancialEngine.maxDeposit(b, 2000.0, 500.0, goals), 1e-9)
        assertEquals(0.0, FinancialEngine.maxDeposit(full, 2000.0, 500.0, goals), 1e-9)
        assertEquals(0.0, FinancialEngine.maxDeposit(a, 1000.0, 500.0, goals), 1e-9)
    }

    @Test fun drawOddsFollowTheRarityWeights() {
        assertEquals(GuyKind.BLOOP, GuyBox.kindForRoll(0.1374))
        assertEquals(GuyKind.NOMNOM, GuyBox.kindForRoll(0.1375))
        assertEquals(GuyKind.GHOSTED, GuyBox.kindForRoll(0.55))
        assertEquals(GuyKind.SLEEPY, GuyBox.kindForRoll(0.85))
        assertEquals(GuyKind.STARRY_BLOOP, GuyBox.kindForRoll(0.97))
        val share = days.map { GuyBox.draw(it, emptySet(), 10).rarity }.groupingBy { it }.eachCount()
            .mapValues { it.value / days.size.toDouble() }
        val expected = mapOf(GuyRarity.COMMON to 0.55, GuyRarity.RARE to 0.30, GuyRarity.EPIC to 0.12, GuyRarity.HIDDEN to 0.03)
        expected.forEach { (r, p) -> assertEquals("$r", p, share[r]!!, 0.015) }
    }

    @Test fun earlyAndCollectionPity() {
        val epicPlus = setOf(GuyRarity.EPIC, GuyRarity.HIDDEN)
        val low = days.filter { GuyBox.draw(it, emptySet(), 10).rarity !in epicPlus }
        // Early pity (first 3 draws, no Epic-or-better owned) lifts every low roll to Epic/Hidden.
        val lifted = low.map { GuyBox.draw(it, emptySet(), 2) }
        assertEquals(setOf(GuyKind.SLEEPY, GuyKind.GONE, GuyKind.STARRY_BLOOP), lifted.toSet())
        // Owning an Epic, or the 4th draw, keeps the plain roll.
        low.take(200).forEach {
            val plain = GuyBox.draw(it, emptySet(), 10)
            assertEquals(plain, GuyBox.draw(it, setOf(GuyKind.SLEEPY), 0))
            assertEquals(plain, GuyBox.draw(it, emptySet(), 3))
        }
        // The 7th day picks among the guys still missing; with none missing it is the plain roll.
        val missing = setOf(GuyKind.PAYDAY, GuyKind.GONE)
        val owned = GuyKind.entries.toSet() - missing
        assertEquals(missing, days.take(500).map { GuyBox.draw(it, owned, 6) }.toSet())
        days.take(200).forEach { assertEquals(GuyBox.draw(it, emptySet(), 10), GuyBox.draw(it, GuyKind.entries.toSet(), 6)) }
    }
}
