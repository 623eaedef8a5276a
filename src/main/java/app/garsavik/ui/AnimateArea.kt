package app.garsavik.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

// the area tint starts later than the line
internal suspend fun animateArea(areaT: Animatable<Float, AnimationVector1D>) {
    // Waits 800ms, so the tint finishes 1400ms after the call starts.
    delay(800)
    areaT.animateTo(1f, tween(600))
}
