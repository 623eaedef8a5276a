/*
 * Records a draw of the given kind, bounded by yesterday's and today's epoch days, and opens the
 * result.
 */
package app.garsavik.ui

import androidx.compose.runtime.State

import app.garsavik.AppContainer
import app.garsavik.engine.GuyKind

import java.time.LocalDate

internal suspend fun recordDrawAndOpen(container: AppContainer, kind: GuyKind, today: State<LocalDate>) {
    val dao = container.database.guyDao()
    val guy = dao.recordDraw(
        kind,
        today.value.minusDays(1).toEpochDay(),
        today.value.toEpochDay()
    )
    // A null draw result skips marking anything opened.
    guy?.let { dao.markOpened(it.id) }
}
