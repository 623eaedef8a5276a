package app.garsavik.ui.components

import androidx.compose.runtime.Stable
import androidx.compose.runtime.State

// ── Per-item entrance stagger helper ─────────────────────────────────────────
//
// One shared progress → each slot sequences off it by its index, so a group of siblings
// blooms in one after another, then holds.

@Stable
class EntranceWave(
    val progress: State<Float>,
    val slotCount: Int,
) {
    // Slots start 70 ms apart; each one sweeps its own 520 ms window.
    val totalMs: Long = ((slotCount - 1).coerceAtLeast(0) * ENTRANCE_STAGGER_MS) + ENTRANCE_CARD_MS

    /**
     * 0→1 for one slot of the wave: slot `slot` starts opening `slot * 70` ms after slot
     * 0, each sweeping its own 520 ms window, so slots overlap mid-flight.
     */
    fun localProgress(slot: Int): Float {
        // Example: progress 0.5 of 800 ms is 400 ms, and slot 2 gives (400 - 140) / 520 = 0.5.
        // Clamping before easing holds slots at 0 before they start and at 1 after they finish.
        val local = ((progress.value * totalMs) - (slot * ENTRANCE_STAGGER_MS)) / ENTRANCE_CARD_MS
        return strongEaseOut.transform(local.coerceIn(0f, 1f))
    }
}
