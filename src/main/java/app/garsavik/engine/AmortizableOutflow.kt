package app.garsavik.engine

import java.time.LocalDate

/**
 * An outflow that can be spread across [coverageDays] calendar days — a prepayment like
 * "500 JD rent for your first 3 months". [amount] is the total for the whole period;
 * each day in [date, date+coverageDays) carries an equal slice. A coverageDays of 1 or
 * less falls back to a single charge on [date].
 */
data class AmortizableOutflow(
    val amount: Double,
    val coverageDays: Int,
    val date: LocalDate
)
