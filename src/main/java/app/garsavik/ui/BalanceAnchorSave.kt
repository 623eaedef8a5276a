package app.garsavik.ui

import app.garsavik.AppContainer
import app.garsavik.data.BalanceAnchorEntity

/**
 * Persists a TNG balance anchor: the balance the user reported and the
 * balance the app shows.
 */
private suspend fun saveBalanceAnchor(
    container: AppContainer,
    reported: Double,
    tngAppBalance: Double,
) {
    // Always stored under account "TNG"; createdAt is the wall-clock milliseconds at save time.
    container.database.balanceAnchorDao().insert(
        BalanceAnchorEntity(
            account = "TNG",
            reportedBalance = reported,
            tngAppBalance = tngAppBalance,
            createdAt = System.currentTimeMillis(),
        )
    )
}
