/*
 * Wraps ForecastHero in PopIn with index 0 and wires it to shared state. The pinged day and nonce
 * become its replay inputs, and a tap sets showInfo to true.
 */
package app.garsavik.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import app.garsavik.engine.DayPoint
import app.garsavik.ui.components.PopIn
import java.time.LocalDate

@Composable
internal fun ForecastHeroSection(
    points: List<DayPoint>,
    balance: Double,
    buffer: Double,
    animationsEnabled: Boolean,
    pingDayState: MutableState<LocalDate?>,
    pingNonceState: MutableIntState,
    showInfoState: MutableState<Boolean>,
) {
    val pingDay by pingDayState
    // Each nonce bump is read and passed on, so selecting the same day again still changes
    // ForecastHero's inputs.
    val pingNonce by pingNonceState
    var showInfo by showInfoState
    PopIn(0, animationsEnabled) {
        ForecastHero(
            points = points,
            balance = balance,
            buffer = buffer,
            replaySignal = pingDay,
            replayNonce = pingNonce,
            animationsEnabled = animationsEnabled,
            onTap = { showInfo = true },
        )
    }
}
