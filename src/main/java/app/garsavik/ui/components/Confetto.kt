package app.garsavik.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Every value is fixed at construction; a piece never changes after it is made.
 */
private class Confetto(
    val x0: Float,
    val delayMs: Float,
    val durationMs: Float,
    val sway: Float,
    val phase: Float,
    val rotSpeed: Float,
    val color: Color,
)
