package app.garsavik.engine

import java.time.LocalDate

/**
 * The full Safe-to-Spend breakdown: every intermediate value, not just the
 * per-day number.
 */
data class SafeToSpendBreakdown(
    val balance: Double,
    val billsDue: List<Bill>,
    val billsTotal: Double,
    val buffer: Double,
    val daysLeft: Int,
    val nextIncome: LocalDate,
    val perDay: Double,
)
