package app.garsavik.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import app.garsavik.ui.components.celebrationPopSpring
import app.garsavik.ui.components.strongEaseOut

/**
 * The in-place "pop" of the goal card: a quick swell up, then back down to
 * rest on the celebration spring.
 */
private suspend fun goalCardPopAnimation(popScale: Animatable<Float, AnimationVector1D>) {
    // Swell up.
    popScale.animateTo(1.025f, tween(140, easing = strongEaseOut))
    // Settle back to normal size on the celebration spring.
    popScale.animateTo(1f, celebrationPopSpring)
}
