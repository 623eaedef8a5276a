package app.garsavik.engine

import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import kotlin.math.ceil

/**
 * Pure, deterministic money math. No Android, no I/O, no side effects —
 * identical inputs always produce identical outputs.
 */
object FinancialEngine {

    // Goal progress percentages that count as milestones.
    private val milestoneMarks = listOf(25, 50, 75, 100)

    /** The next occurrence of an income's pay day strictly after [today]. Null if no incomes. */
    fun nextIncomeDate(today: LocalDate, incomes: List<Income>): LocalDate? =
        incomes.map { nextOccurrence(today, it.dayOfMonth) }.minOrNull()

    /** Whole days until the next income lands, or null if none. */
    fun daysUntilNextIncome(today: LocalDate, incomes: List<Income>): Int? =
        nextIncomeDate(today, incomes)?.let { ChronoUnit.DAYS.between(today, it).toInt() }

    // Pay days in a month with fewer than 31 days are clamped to the last day (mirrors billDueBetween).
    private fun nextOccurrence(today: LocalDate, dayOfMonth: Int): LocalDate {
        // Out-of-range pay days are clamped first, so 0 acts as 1 and 40 acts as 31.
        val day = dayOfMonth.coerceIn(1, 31)
        val thisMonth = today.withDayOfMonth(minOf(day, today.lengthOfMonth()))
        // Strictly before: a payday equal to today rolls to next month, so the result is always
        // after today.
        return if (today.isBefore(thisMonth)) thisMonth else {
            val next = today.plusMonths(1)
            next.withDayOfMonth(minOf(day, next.lengthOfMonth()))
        }
    }

    /** The date a bill due on [bill.dayOfMonth] falls in the window [from, until). Null if outside. */
    private fun billDueBetween(bill: Bill, from: LocalDate, until: LocalDate): LocalDate? {
        var month = YearMonth.from(from)
        // Checks only this month and next, which is enough because the window ends at the next
        // payday, at most one month ahead.
        repeat(2) {
            val due = month.atDay(minOf(bill.dayOfMonth, month.lengthOfMonth()))
            // Half-open window: a bill due on from counts, but one due on until (payday) does not.
            if (!due.isBefore(from) && due.isBefore(until)) return due
            month = month.plusMonths(1)
        }
        return null
    }

    fun safeToSpendPerDay(
        balance: Double,
        bills: List<Bill>,
        today: LocalDate,
        incomes: List<Income>,
        buffer: Double
    ): Double? = safeToSpendBreakdown(balance, bills, today, incomes, buffer)?.perDay

    /**
     * Same calculation as [safeToSpendPerDay], broken into its parts for display.
     *
     * A bill due today is still locked in.
     */
    fun safeToSpendBreakdown(
        balance: Double,
        bills: List<Bill>,
        today: LocalDate,
        incomes: List<Income>,
        buffer: Double
    ): SafeToSpendBreakdown? {
        val nextIncome = nextIncomeDate(today, incomes) ?: return null
        // Guards the division below against zero days.
        val daysLeft = ChronoUnit.DAYS.between(today, nextIncome).toInt().coerceAtLeast(1)
        // Compare due dates against the next payday, not day-of-month — a bill due May 30
        // is still "before payday June 1" even though it's later in the month.
        val locked = bills
            .filter { billDueBetween(it, today, nextIncome) != null }
        // Each bill counts once, even if the window spans two of its due dates.
        val lockedTotal = locked.sumOf { it.amount }
        // Example: balance 1000, locked 300, buffer 100, 7 days gives 600 / 7 ≈ 85.71 per day. It
        // goes negative when bills and buffer exceed the balance.
        return SafeToSpendBreakdown(
            balance,
            locked,
            lockedTotal,
            buffer,
            daysLeft,
            nextIncome,
            (balance - lockedTotal - buffer) / daysLeft
        )
    }

    fun forecast(
        balance: Double,
        bills: List<Bill>,
        incomes: List<Income>,
        today: LocalDate,
        days: Int = 30,
        // Average per-day variable spend to project where the account drifts between real events.
        // Defaults to 0.
        dailyVariableSpend: Double = 0.0,
    ): List<DayPoint> {
        var running = balance
        // running carries from day to day, so each endBalance is cumulative.
        return (0 until days).map { offset ->
            val date = today.plusDays(offset.toLong())
            val events = mutableListOf<DayEvent>()
            for (bill in bills) {
                val dom = bill.dayOfMonth.coerceIn(1, 31)
                // Bills due today land on day 0, unlike incomes.
                if (date.dayOfMonth == minOf(dom, date.lengthOfMonth())) {
                    events.add(DayEvent(bill.name, -bill.amount))
                    running -= bill.amount
                }
            }
            // Income lands AFTER today: paid today it's already in the starting balance,
            // and an extra event on day 0 would make the forecast open with a fake spike.
            if (date.isAfter(today)) {
                for (income in incomes) {
                    // Incomes with a non-positive amount or a day outside 1..31 are skipped, while
                    // bill days are clamped instead.
                    if (income.amount > 0.0 && income.dayOfMonth in 1..31 &&
                        date.dayOfMonth == minOf(income.dayOfMonth, date.lengthOfMonth())
                    ) {
                        events.add(DayEvent(income.name, income.amount))
                        running += income.amount
                    }
                }
            }
            // Day 0 already reflects today's spending in the starting balance; drift applies
            // from day 1 onward so the chart isn't double-counting today.
            if (offset > 0) running -= dailyVariableSpend
            DayPoint(date, events, running)
        }
    }

    fun expectedCompletion(goal: Goal, today: LocalDate): YearMonth? {
        val remaining = goal.targetAmount - goal.savedAmount
        // An already funded goal completes in the current month.
        if (remaining <= 0) return YearMonth.from(today)
        if (goal.monthlyContribution <= 0) return null
        // Example: 1000 remaining at 300 a month is ceil(3.33) = 4 months from now.
        return YearMonth.from(today).plusMonths(ceil(remaining / goal.monthlyContribution).toLong())
    }

    /**
     * The day you'd hit 100% at your current daily budget —
     * (remaining saving) ÷ (budget) = days; today + days.
     */
    fun paceDate(goal: Goal, today: LocalDate): LocalDate? {
        val remaining = goal.targetAmount - goal.savedAmount
        if (remaining <= 0) return today
        if (goal.monthlyContribution <= 0) return null
        // Assumes a flat 30-day month. At 300 a month that is 10 a day, so 95 remaining is
        // ceil(9.5) = 10 days.
        val daily = goal.monthlyContribution / 30.0
        return today.plusDays(ceil(remaining / daily).toLong())
    }

    /** How many days of [monthlyContribution]'s daily budget paying [extra] into a goal is worth (at least 1). */
    fun daysCloser(extra: Double, monthlyContribution: Double): Int {
        if (extra <= 0 || monthlyContribution <= 0) return 0
        val daily = monthlyContribution / 30.0
        // Example: 5 extra at 10 a day is 0.5, which rounds up to 1 day.
        return ceil(extra / daily).toInt().coerceAtLeast(1)
    }

    /**
     * Compare your projected completion date to the deadline you set.
     * Positive = ahead of schedule (days to spare), negative = behind (days late).
     * Null if the goal has no deadline or can't be projected yet.
     */
    fun daysVsDeadline(goal: Goal, today: LocalDate): Long? {
        val deadline = goal.deadline ?: return null
        val projectedDate = paceDate(goal, today) ?: return null
        // Positive when the projected date falls before the deadline.
        return ChronoUnit.DAYS.between(projectedDate, deadline)
    }

    fun nextMilestoneGap(savedAmount: Double, targetAmount: Double): Double? {
        // The 0.005 tolerance absorbs sub-cent floating error, so 99.999 of 100 counts as reached.
        if (targetAmount <= 0 || savedAmount >= targetAmount - 0.005) return null
        // Picks the first mark still above saved. With target 200 and saved 60, the 25% mark (50)
        // is passed, so the gap is 100 − 60 = 40.
        val nextMark = milestoneMarks.firstOrNull { savedAmount < it * targetAmount / 100.0 - 0.005 }
            ?: return null
        return nextMark * targetAmount / 100.0 - savedAmount
    }

    /** Saved across all goals can never exceed balance minus buffer. */
    fun allocatable(balance: Double, buffer: Double, goals: List<Goal>): Double =
        (balance - buffer - goals.sumOf { it.savedAmount }).coerceAtLeast(0.0)

    /**
     * Capped both by the account's free money and by what the goal still needs, and never
     * negative.
     */
    fun maxDeposit(goal: Goal, balance: Double, buffer: Double, goals: List<Goal>): Double =
        minOf(allocatable(balance, buffer, goals), goal.targetAmount - goal.savedAmount)
            .coerceAtLeast(0.0)

    /** Left to spend today = today's daily budget − what you've already spent today. */
    fun leftToday(perDay: Double, spentToday: Double): Double = perDay - spentToday

    // --- Amortized prepayments ---------------------------------------------------
    // The walking-allowance model: budget a fixed per-day amount, and a prepayment
    // ("500 JD rent for 3 months") charges each covered day a slice instead of the
    // whole amount — so daily overspending fades over the coverage window for free,
    // and the unspent daily budget accumulates into a "Freedom buffer" savings pool.

    /**
     * The per-calendar-day charges of one outflow: an equal slice on each of the
     * [coverageDays] days from [date], or the full amount on [date] when coverage
     * is 1 day or less. A sub-1 coverage degrades to "charge on entry day" rather
     * than dividing by zero.
     */
    fun coverageShare(amount: Double, coverageDays: Int, date: LocalDate): Map<LocalDate, Double> {
        // With coverage of 1 day or less, the whole amount lands on a single day.
        if (coverageDays <= 1) return mapOf(date to amount)
        // Example: 500 over 90 days is about 5.56 per day.
        val slice = amount / coverageDays
        return (0 until coverageDays).associate { date.plusDays(it.toLong()) to slice }
    }

    fun amortizedSpendByDay(outflows: List<AmortizableOutflow>): Map<LocalDate, Double> {
        val byDay = mutableMapOf<LocalDate, Double>()
        for (o in outflows) {
            for ((day, share) in coverageShare(o.amount, o.coverageDays, o.date)) {
                // Overlapping outflows on the same day add together.
                byDay.merge(day, share) { a, b -> a + b }
            }
        }
        return byDay
    }

    /**
     * The Freedom buffer: Σ over elapsed days (earliest charged day … yesterday) of
     * [dailyBudget] − that day's total amortized charge (overspending draws down), minus
     * the total already locked into goals, floored at 0 (never negative).
     *
     * Summing is what lets a light Sunday carry a heavy Monday. Buying AirPods shows up
     * as a dip that keeps pulling the buffer down for its whole coverage window, then
     * releases exactly when the slice stops landing.
     */
    fun freedomBuffer(
        spendByDay: Map<LocalDate, Double>,
        dailyBudget: Double,
        goals: List<Goal>,
        today: LocalDate
    ): Double {
        // With no charges this returns 0. Counting starts at the earliest charged day, and if that
        // is today or later the loop adds nothing.
        val first = spendByDay.keys.minOrNull() ?: return 0.0
        var earned = 0.0
        var day = first
        // Excludes today and future days, so slices of a prepayment that have not landed yet don't
        // count.
        while (day.isBefore(today)) {
            // An over-budget day draws the pool down. With a budget of 20, spending 35 takes 15 and
            // spending 5 adds 15.
            earned += dailyBudget - (spendByDay[day] ?: 0.0)
            day = day.plusDays(1)
        }
        // Money already saved into goals comes out of the pool, and the result is floored at 0.
        return (earned - goals.sumOf { it.savedAmount }).coerceAtLeast(0.0)
    }
}
