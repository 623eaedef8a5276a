/*
 * Holds observable state for one coin flight at a time: launch records the endpoints and label and
 * starts flying, land moves to the gaining stage, and done clears it.
 */
package app.garsavik.ui.components

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

@Stable
class CoinFlightState internal constructor() {
    var flying by mutableStateOf(false)
        private set
    var gaining by mutableStateOf(false)
        private set
    var from by mutableStateOf(Offset.Zero)
        private set
    var to by mutableStateOf(Offset.Zero)
        private set
    var gainLabel by mutableStateOf("")
        private set
    var generation by mutableStateOf(0)
        private set

    fun launch(from: Offset, to: Offset, gainLabel: String) {
        // Drops new launches until both stages have ended, so a running flight is never
        // overwritten.
        if (flying || gaining) return
        this.from = from
        this.to = to
        this.gainLabel = gainLabel
        // Increments only on accepted launches, so each flight gets a distinct count.
        generation++
        flying = true
    }

    internal fun land() {
        flying = false
        gaining = true
    }

    internal fun done() {
        gaining = false
    }
}
