/*
 * Springs lowPop to 1 after a delay; damping 0.45 is underdamped, so it overshoots before
 * settling.
 */
package app.garsavik.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import kotlinx.coroutines.delay

internal suspend fun animateLowPop(lowPop: Animatable<Float, AnimationVector1D>) {
    delay(1300)
    lowPop.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 300f))
}
