/*
 * Stores the goal's new saved amount, then upserts the current date, read from the today State,
 * into the care-day DAO.
 */
package app.garsavik.ui

import androidx.compose.runtime.State

import app.garsavik.AppContainer
import app.garsavik.data.GoalEntity

import java.time.LocalDate

internal suspend fun flightArrived(
    container: AppContainer,
    goal: GoalEntity,
    newSaved: Double,
    today: State<LocalDate>
) {
    container.database.goalDao().update(goal.copy(savedAmount = newSaved))
    container.careDayDao.upsert(today.value)
}
