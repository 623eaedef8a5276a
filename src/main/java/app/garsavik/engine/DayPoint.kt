package app.garsavik.engine

import java.time.LocalDate

/**
 * One day in the forward projection: every bill/income event that lands that day (for the
 * day-by-day detail) and the projected balance after all of them resolve.
 */
data class DayPoint(
    val date: LocalDate,
    val events: List<DayEvent>,
    val endBalance: Double
)
