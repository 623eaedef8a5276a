package app.garsavik.ui.components

import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

// Shared motion tokens + primitives so every screen animates the same way.
val strongEaseOut = CubicBezierEasing(0.23f, 1f, 0.32f, 1f)
val HeroNumberSpring = spring<Float>(dampingRatio = 0.92f, stiffness = 260f) // count-up, smooth
/**
 * Damping well below 1 makes these springs visibly bounce. The 0.91 and 0.92 springs settle with
 * almost no overshoot.
 */
val SelectPopSpring = spring<Float>(dampingRatio = 0.45f, stiffness = 320f)
val ArrivePulseSpring = spring<Float>(dampingRatio = 0.46f, stiffness = 340f)
val PlantBounceSpring = spring<Float>(dampingRatio = 0.35f, stiffness = 300f)
val goalFillSpring = spring<Float>(dampingRatio = 0.91f, stiffness = 120f)
val celebrationPopSpring = spring<Float>(dampingRatio = 0.43f, stiffness = 340f)
val DissolveEasing = CubicBezierEasing(0.4f, 0f, 0.2f, 1f)

/**
 * False when the system animator duration scale is 0, i.e. animations are
 * turned off in the system settings. Read once and remembered.
 */
@Composable
fun rememberAnimationsEnabled(): Boolean {
    val context = LocalContext.current
    return remember {
        // If the setting is unset this falls back to 1, which counts as enabled. A change made
        // while this is composed is not picked up.
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) != 0f
    }
}

/**
 * Press haptic that listens on the Initial pointer pass, so it sees the
 * down event before children get the chance to consume it.
 */
fun Modifier.tapHaptic(
    type: HapticFeedbackType = HapticFeedbackType.TextHandleMove,
): Modifier = composed {
    val haptic = LocalHapticFeedback.current
    // A new haptic or type builds a new handler, which restarts the pointer input.
    val handler = remember(haptic, type) {
        PointerInputEventHandler {
            awaitEachGesture {
                // The down event is not consumed, so children still receive it. The haptic fires
                // once per gesture, on the down event.
                awaitFirstDown(pass = PointerEventPass.Initial)
                haptic.performHapticFeedback(type)
            }
        }
    }
    pointerInput(type, handler)
}

/**
 * Count-up animation that lands exactly on [target]. [fromZero] controls
 * whether the animation starts from 0 or starts already at [target].
 */
@Composable
fun rememberCountUp(
    target: Double,
    animationsEnabled: Boolean,
    fromZero: Boolean = false,
): Double {
    // The start value is fixed at first composition, so changing fromZero afterwards has no
    // effect. Values pass through Float, so the result has Float precision.
    val animatable = remember { Animatable(if (fromZero) 0f else target.toFloat()) }
    LaunchedEffect(target, animationsEnabled) {
        if (animationsEnabled) animatable.animateTo(target.toFloat(), HeroNumberSpring)
        else animatable.snapTo(target.toFloat())
    }
    return animatable.value.toDouble()
}

/**
 * Press-scale feedback (0.98 while pressed) that reads the pressed state
 * from the given interaction source.
 */
fun Modifier.pressScale(interactionSource: MutableInteractionSource, enabled: Boolean = true): Modifier =
    composed {
        // When disabled, no scale layer is added and the pressed state is not collected.
        if (!enabled) return@composed this
        val isPressed by interactionSource.collectIsPressedAsState()
        val scale by animateFloatAsState(
            targetValue = if (isPressed) 0.98f else 1f,
            animationSpec = spring(dampingRatio = 0.9f, stiffness = 1500f),
            label = "pressScale",
        )
        graphicsLayer {
            scaleX = scale
            scaleY = scale
        }
    }

// Entrance timing: each card animates over ENTRANCE_CARD_MS, and each
// following slot starts ENTRANCE_STAGGER_MS later.
const val ENTRANCE_CARD_MS = 520L
const val ENTRANCE_STAGGER_MS = 70L

@Composable
fun rememberEntranceWave(animationsEnabled: Boolean, slotCount: Int): EntranceWave {
    // One shared clock covering every slot's stagger plus one card length.
    val durationMs =
        ((slotCount - 1).coerceAtLeast(0) * ENTRANCE_STAGGER_MS + ENTRANCE_CARD_MS).toInt()
    val progress = remember { Animatable(if (animationsEnabled) 0f else 1f) }
    LaunchedEffect(animationsEnabled) {
        when {
            !animationsEnabled -> progress.snapTo(1f)
            // Only a wave still at 0 starts animating. One that has finished, or was snapped to 1
            // while animations were off, is never replayed when the effect relaunches.
            progress.value == 0f ->
                progress.animateTo(1f, tween(durationMillis = durationMs, easing = LinearEasing))
        }
    }
    // durationMs is read only when the animation launches, so a later slotCount change rebuilds
    // the wrapper but does not retime a running wave.
    return remember(slotCount) { EntranceWave(progress.asState(), slotCount) }
}

// Reusable "pop in" for a single wrapped composable: fades and rises in,
// scales past 1 and settles back.
@Composable
fun PopIn(
    index: Int,
    animationsEnabled: Boolean,
    entranceStartMillis: Long? = null,
    wave: EntranceWave? = null,
    content: @Composable () -> Unit,
) {
    // This branch ignores animationsEnabled and entranceStartMillis, since the wave's own clock
    // already reflects both.
    if (wave != null) {
        // Driven by the shared wave clock instead of its own Animatable.
        Box(
            modifier = Modifier.graphicsLayer {
                val progress = wave.localProgress(index)
                alpha = (progress / 0.6f).coerceAtMost(1f)
                translationY = (1f - progress) * 12.dp.toPx()
                // The two pieces meet at 0.6. Progress 0 gives 0.95, 0.6 gives 1.015, and 1 gives
                // 1.0.
                val scale = if (progress < 0.6f) 0.95f + (progress / 0.6f) * 0.065f
                else 1.015f - ((progress - 0.6f) / 0.4f) * 0.015f
                scaleX = scale
                scaleY = scale
                // Pin the pivot to the bottom edge rather than the center.
                transformOrigin = TransformOrigin(0.5f, 1f)
            },
            contentAlignment = Alignment.TopStart,
        ) { content() }
    } else {
        val progress = remember { Animatable(if (animationsEnabled) 0f else 1f) }
        LaunchedEffect(animationsEnabled) {
            when {
                !animationsEnabled -> progress.snapTo(1f)
                progress.value == 0f -> {
                    // Measure the stagger from when the entrance started, not
                    // from when this cell composed, so late-mounted cells keep
                    // the same schedule.
                    val scheduledMs = index * ENTRANCE_STAGGER_MS
                    val elapsedMs =
                        entranceStartMillis?.let { System.currentTimeMillis() - it } ?: 0L
                    // Index 3 is scheduled at 210 ms. If 150 ms have passed it waits 60 ms, and a
                    // cell that is already late starts at once. With no start time it waits the
                    // full 210 ms.
                    delay((scheduledMs - elapsedMs).coerceAtLeast(0L))
                    progress.animateTo(
                        1f,
                        spring(dampingRatio = 0.62f, stiffness = 650f),
                    )
                }
            }
        }
        Box(
            modifier = Modifier.graphicsLayer {
                // The 0.62 spring overshoots past 1. The clamp stops translation going negative
                // and scale dropping below 1.0 during the overshoot.
                val clamped = progress.value.coerceIn(0f, 1f)
                // Alpha reaches 1 at 60% progress; translation runs the whole way.
                alpha = (clamped / 0.6f).coerceAtMost(1f)
                translationY = (1f - clamped) * 12.dp.toPx()

                // Scale 0.95 -> 1.015 up to 60% progress, then settles to 1.0.
                val scale = if (clamped < 0.6f) 0.95f + (clamped / 0.6f) * 0.065f
                else 1.015f - ((clamped - 0.6f) / 0.4f) * 0.015f
                scaleX = scale
                scaleY = scale
                // Pinned to the bottom edge, like the wave-driven branch above.
                transformOrigin = TransformOrigin(0.5f, 1f)
            },
            contentAlignment = Alignment.TopStart,
        ) { content() }
    }
}

/**
 * Fades and rises without scaling. The delay counts from this composition, not from a shared
 * entrance start.
 */
@Composable
fun StaggeredIn(
    index: Int,
    animationsEnabled: Boolean,
    content: @Composable () -> Unit,
) {
    val progress = remember { Animatable(if (animationsEnabled) 0f else 1f) }
    LaunchedEffect(animationsEnabled) {
        when {
            !animationsEnabled -> progress.snapTo(1f)
            progress.value == 0f -> {
                // Each step adds 50 ms, and index 4 and later all wait 200 ms.
                delay(minOf(index * 50, 200).toLong())
                progress.animateTo(1f, tween(durationMillis = 220, easing = strongEaseOut))
            }
        }
    }
    Box(
        modifier = Modifier.graphicsLayer {
            alpha = progress.value
            translationY = (1f - progress.value) * 12.dp.toPx()
        },
        contentAlignment = Alignment.TopStart,
    ) { content() }
}
