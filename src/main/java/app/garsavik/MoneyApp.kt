package app.garsavik

import android.app.Application

import app.garsavik.capture.ListenerWatchdog
import app.garsavik.capture.NotificationCaptureService
import app.garsavik.categorize.CategoryEngine
import app.garsavik.data.IncomeEntity
import app.garsavik.data.MerchantRuleEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MoneyApp : Application() {

    lateinit var container: AppContainer
        private set

    /**
     * SupervisorJob stops one failed launch from cancelling the rest. This scope lives for the
     * whole process and is never cancelled.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        // This must be assigned first. The seeding and migration coroutines started next read it
        // from background threads.
        container = AppContainer(this)
        seedMerchantRules()
        migrateIncomePrefs()
        ListenerWatchdog.requestRebind(this)
        ListenerWatchdog.scheduleRepeating(this)
        // Listener enabled but never connected: force a hard reset.
        if (ListenerWatchdog.isEnabled(this) &&
            container.settings.getLong(SettingsKeys.LAST_LISTENER_CONNECTED, 0L) == 0L
        ) {
            ListenerWatchdog.hardResetListener(this)
        }
        NotificationCaptureService.reconcileIfRunning()

        // Update check off the main thread.
        applicationScope.launch { container.updateChecker.check(32) }
    }

    /**
     * Seed the merchant dictionary on first run. Done off the main thread.
     */
    private fun seedMerchantRules() {
        // The rules are seeded whenever the table is empty. A user who deletes every rule gets the
        // seed again on the next start.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            val dao = container.database.merchantRuleDao()
            if (dao.count() == 0) {
                val now = System.currentTimeMillis()
                CategoryEngine.SEED_RULES.forEach {
                    dao.insert(
                        MerchantRuleEntity(
                            pattern = it.pattern,
                            category = it.category,
                            isUserDefined = false,
                            createdAt = now
                        )
                    )
                }
            }
        }
    }

    /**
     * One-time migration from the legacy single-income settings keys into
     * the incomes table. Only runs when the table is empty.
     */
    private fun migrateIncomePrefs() {
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            val dao = container.database.incomeDao()
            if (dao.count() > 0) return@launch
            // A missing key reads as 0, which the check below treats as having no legacy income.
            val monthly = container.settings.getFloat(SettingsKeys.MONTHLY_INCOME, 0f)
            val day = container.settings.getInt(SettingsKeys.PAYDAY_DAY, 0)
            // Amounts of zero or less and days outside 1..31 are not migrated. The legacy keys are
            // kept, and a non-empty table stops any later run.
            if (monthly > 0f && day in 1..31) {
                dao.insert(
                    IncomeEntity(
                        name = "Salary",
                        amount = monthly.toDouble(),
                        dayOfMonth = day,
                        active = true,
                        createdAt = System.currentTimeMillis()
                    )
                )
            }
        }
    }
}
