/*
 * Works out which Guy kind to show for yesterday's ceremony and how many of that kind there are,
 * then publishes the pair to the ceremony state.
 */
package app.garsavik.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.garsavik.AppContainer
import app.garsavik.data.GuyEntity
import app.garsavik.engine.GuyBox
import app.garsavik.engine.GuyKind
import java.time.LocalDate

suspend fun pickYesterdayCeremony(
    container: AppContainer,
    guys: List<GuyEntity>,
    today: State<LocalDate>,
    ceremony: MutableState<Pair<GuyKind, Int>?>,
) {
    val guyDao = container.database.guyDao()
    val yesterday = today.value.minusDays(1)
    // If yesterday's Guy already exists, show that one again; otherwise
    // draw a new one from the box.
    val existing = guyDao.getByEarnedDate(yesterday.toEpochDay())
    val next = if (existing != null) {
        existing.kind to (guys.count { it.kind == existing.kind })
    } else {
        val kind = GuyBox.draw(yesterday, guys.map { it.kind }.toSet(), guys.size)
        // A newly drawn Guy is not yet in guys, so one is added: two matching entries give a count
        // of 3.
        kind to (guys.count { it.kind == kind } + 1)
    }
    // Only the ceremony state changes here, and nothing is written to the database.
    ceremony.value = next
}
