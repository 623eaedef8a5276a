/*
 * Waits 250 ms, then eases lineT from its current value to 1 over 1000 ms.
 */
package app.garsavik.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import app.garsavik.ui.components.strongEaseOut
import kotlinx.coroutines.delay

// 1000ms eased draw-on of the forecast line
internal suspend fun animateLine(lineT: Animatable<Float, AnimationVector1D>) {
    delay(250)
    // animateTo suspends until the target is reached or the coroutine is cancelled.
    lineT.animateTo(1f, tween(1000, easing = strongEaseOut))
}
