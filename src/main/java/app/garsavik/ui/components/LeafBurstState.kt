/*
 * Exposes one leaf-burst animation as Compose state. A caller suspends in burst while the drawing
 * code reads running and progressValue.
 */
package app.garsavik.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 树叶爆发的动画状态与驱动器。
 *
 * [burst] 触发时置 [running]=true，进度 0→1（900ms，[strongEaseOut]），
 * 由消费方读 [progressValue] 绘制；结束（或取消）后复位 [running]=false。
 * 动画关闭时不做任何事。
 */
class LeafBurstState internal constructor(private val animationsEnabled: Boolean) {
    var running by mutableStateOf(false)
        private set

    /**
     * Starts at 1f, so progressValue reads as finished before any burst.
     */
    private val progress = Animatable(1f)
    val progressValue: Float get() = progress.value

    suspend fun burst() {
        if (!animationsEnabled) return
        running = true
        try {
            // Snapping to 0 restarts from the beginning, even partway through an earlier burst.
            progress.snapTo(0f)
            progress.animateTo(1f, tween(durationMillis = 900, easing = strongEaseOut))
        } finally {
            running = false
        }
    }
}
