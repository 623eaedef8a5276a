/*
 * Shows the coverage card only when a transaction exists. It hands the card a remembered callback
 * that launches the coverage-day update in the caller's scope.
 */
package app.garsavik.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.garsavik.data.TransactionDao
import app.garsavik.data.TransactionEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Today 页的覆盖天数卡片：选定天数后在 scope 中更新该笔交易。 */
@Composable
internal fun TodayScreenCoverageCard(
    tx: TransactionEntity?,
    animationsEnabled: Boolean,
    scope: CoroutineScope,
    txDao: TransactionDao
) {
    if (tx != null) {
        // Keyed on scope, txDao and tx, so a changed transaction gets a fresh callback that
        // captures it.
        val onCoverageDays: (Int) -> Unit = remember(scope, txDao, tx) {
            { days: Int -> scope.launch { updateCoverageDays(txDao, tx, days) } }
        }
        CoverageCard(
            tx = tx,
            animationsEnabled = animationsEnabled,
            onCoverageDays = onCoverageDays
        )
    }
}
