package app.garsavik.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.LifecycleResumeEffect
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.delay

/**
 * Remember the current LocalDate and keep it fresh, it refreshes when the app
 * returns to the foreground and just after the next midnight (while open).
 */
@Composable
fun rememberToday(): State<LocalDate> {
    // Survives recomposition, so the date is only replaced by the resume effect or the midnight
    // loop below.
    val today = remember { mutableStateOf(LocalDate.now()) }

    // Re-reads the date on every resume so a day that changed while paused shows at once; nothing
    // needs undoing on pause.
    LifecycleResumeEffect(Unit) {
        today.value = LocalDate.now()
        onPauseOrDispose {}
    }

    LaunchedEffect(Unit) {
        while (true) {
            val now = LocalDateTime.now()
            // At 23:59:30.000, delayMs is 30000, so the update runs at 00:00:00.500.
            val tomorrowStart = now.toLocalDate().plusDays(1).atStartOfDay()
            val delayMs = ChronoUnit.MILLIS.between(now, tomorrowStart)
            // +500 to land safely inside the new day
            delay(500L + delayMs)
            today.value = LocalDate.now()
        }
    }
    return today
}
