/*
 * Pins down FinancialEngine.forecast, which returns one point per day from the start date. Each
 * point carries the events landing that day and the balance at day's end. Bills subtract and
 * incomes add on their day of the month, a day past the month's end moves to its last day, and an
 * optional daily spend is charged from the day after the start.
 */
package app.garsavik.engine

import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDate

/** The FinancialEngine.forecast rules the Future tab rests on. */
class ForecastTest {
    /**
     * All dates fall in 2025, where February has 28 days.
     */
    private fun d(m: Int, day: Int) = LocalDate.of(2025, m, day)

    @Test fun billsAndIncomesLandOnTheirDays() {
        val pts = FinancialEngine.forecast(
            500.0, listOf(Bill("房租", 100.0, 15), Bill("Unifi", 50.0, 10)),
            listOf(Income("工资", 1000.0, 20), Income("旧工资", 999.0, 10)), d(1, 10),
        )
        // The default horizon is 30 points, starting with the start date itself.
        assertEquals(30, pts.size)
        // A bill due today lands on day 0; an income paid today is already in the balance.
        assertEquals(listOf(DayEvent("Unifi", -50.0)), pts[0].events)
        assertEquals(listOf(DayEvent("房租", -100.0)), pts.first { it.date == d(1, 15) }.events)
        assertEquals(listOf(DayEvent("工资", 1000.0)), pts.first { it.date == d(1, 20) }.events)
        // 500 − 50 on the 10th = 450 through the 14th; −100 on the 15th gives 350; +1000 on the
        // 20th gives 1350.
        assertEquals(listOf(450.0, 350.0, 1350.0), listOf(d(1, 14), d(1, 15), d(1, 20)).map { day -> pts.first { it.date == day }.endBalance })
        // The 999 income paid on the start date adds no event, so only three days carry one.
        assertEquals(3, pts.count { it.events.isNotEmpty() })
        assertEquals(1350.0, pts.last().endBalance, 1e-9)
    }

    @Test fun dayPastTheMonthsEndLandsOnItsLastDay() {
        val pts = FinancialEngine.forecast(0.0, listOf(Bill("Rent", 100.0, 31)), listOf(Income("Pay", 1000.0, 30)), d(2, 1), days = 60)
        val landed = pts.filter { it.events.isNotEmpty() }.map { p -> p.date to p.events.map { it.label } }
        // In February, days 31 and 30 both clamp to the 28th, bill listed first; in March, Pay
        // lands on the 30th and Rent on the 31st.
        assertEquals(listOf(d(2, 28) to listOf("Rent", "Pay"), d(3, 30) to listOf("Pay"), d(3, 31) to listOf("Rent")), landed)
    }

    @Test fun lowPointIsTheFirstLowestRunningBalance() {
        val bills = listOf(Bill("A", 700.0, 12), Bill("B", 200.0, 15))
        val incomes = listOf(Income("Pay", 2000.0, 20))
        val flat = FinancialEngine.forecast(1000.0, bills, incomes, d(1, 10)).minBy { it.endBalance }
        // 1000 − 700 on the 12th = 300, then − 200 on the 15th = 100; minBy keeps the first day
        // that reaches it.
        assertEquals(d(1, 15) to 100.0, flat.date to flat.endBalance)
        // With daily drift from day 1 on, the low moves to the eve of payday.
        val drift = FinancialEngine.forecast(1000.0, bills, incomes, d(1, 10), dailyVariableSpend = 10.0).minBy { it.endBalance }
        // Nine drift days (11th to 19th) cost 90: 1000 − 700 − 200 − 90 = 10 on the 19th, before
        // the 2000 pay lands.
        assertEquals(d(1, 19) to 10.0, drift.date to drift.endBalance)
    }
}
