package app.garsavik

import app.garsavik.engine.Bill
import app.garsavik.engine.FinancialEngine
import app.garsavik.engine.Income

import java.time.LocalDate

/**
 * The daily budget: the user's manual override from settings, else the
 * engine's automatic safe-to-spend.
 */
object DailyBudget {

    /** Manual override, or null when none is set. */
    fun manual(container: AppContainer): Double? =
        container.settings.getFloat(SettingsKeys.MANUAL_DAILY_BUDGET, 0f)
            .toDouble().takeIf { it > 0 }

    /** What should be displayed / enforced: manual override beats automatic. */
    fun effectivePerDay(
        container: AppContainer,
        balance: Double,
        bills: List<Bill>,
        today: LocalDate,
        incomes: List<Income>,
        buffer: Double
    ): Double? {
        // A stored value of zero or less counts as unset. The engine's automatic figure then
        // applies, and that figure may itself be null.
        val m = manual(container)
        if (m != null) return m
        return FinancialEngine.safeToSpendPerDay(balance, bills, today, incomes, buffer)
    }
}
