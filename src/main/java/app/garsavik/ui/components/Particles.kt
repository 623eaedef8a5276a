package app.garsavik.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.garsavik.ui.tabularStyle
import app.garsavik.ui.theme.gold
import app.garsavik.ui.theme.GoldLight
import app.garsavik.ui.theme.green900
import app.garsavik.ui.theme.leaf
import app.garsavik.ui.theme.lilacDeep
import app.garsavik.ui.theme.lilacLine
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/** Decorative extras shared by the celebration moments: a deterministic burst of rounded coins
 *  that arc from the action point to the hero number, and tiny floating dots for an entrance.
 *  Pure decoration — with [animationsEnabled] off nothing is drawn, and the coin overlay still
 *  runs its landing callbacks immediately. */
val CoinColors = listOf(green900, leaf, gold, GoldLight)
val GoldPurpleColors = listOf(lilacDeep, lilacLine, gold, GoldLight)
private const val COIN_COUNT = 9
private const val COIN_FLIGHT_MS = 680
private const val COIN_STAGGER_MS = 32L
private const val GAIN_MS = 900

/** Cubic-bezier easing for the coin arc (`0.3 .65 .35 1`). */
private val CoinArcEase = CubicBezierEasing(0.3f, 0.65f, 0.35f, 1f)

/** Fixed values keep each coin's path/size/color/shape identical for a given index across
 *  runs and devices — recomposition must not re-randomize a mid-flight coin. */
private data class CoinSeed(val jitterX: Float, val lift: Float, val size: Float, val round: Boolean)
/**
 * Worked values for i = 1: jitterX = 53 − 36 = 17, lift = 46 + 11 = 57, size = 4 + 2.9 = 6.9.
 * Ranges are jitterX −36..35, lift 46..71 and size 4..7.4. Indices 3 and 8 are squares.
 */
private val CoinSeeds = List(COIN_COUNT) { i ->
    CoinSeed(
        jitterX = ((i * 53) % 72) - 36f,
        lift = 46f + (i * 37) % 26,
        size = 4f + ((i * 29) % 35) / 10f,
        round = i % 5 != 3,
    )
}

/** Fixed per-index start position (as a fraction of the canvas), direction, size and shape of
 *  each entrance dot. */
private data class DotSeed(val fx: Float, val fy: Float, val angle: Float, val size: Float, val round: Boolean)
private val DotSeeds = List(12) { i ->
    DotSeed(
        fx = ((i * 61) % 100) / 100f,
        fy = ((i * 43) % 100) / 100f,
        angle = ((i * 137) % 360).toFloat(),
        size = 4f + ((i * 17) % 35) / 10f,
        round = i % 5 != 2,
    )
}

@Composable
fun rememberCoinFlightState(): CoinFlightState = remember { CoinFlightState() }

/** Overlay that draws the coin burst and the rising gain label.
 *  [onArrived] fires once when the coins land, or right away when animations are off. */
@Composable
fun CoinFlightOverlay(
    state: CoinFlightState,
    animationsEnabled: Boolean,
    onArrived: () -> Unit,
    modifier: Modifier = Modifier,
) {
    if (!state.flying && !state.gaining) return
    val generation = state.generation
    // Keyed on generation so a new burst gets fresh Animatables starting at 0 rather than reusing
    // finished ones at 1.
    val progresses = remember(generation) { List(COIN_COUNT) { Animatable(0f) } }
    val gainProgress = remember(generation) { Animatable(0f) }

    // A new generation cancels the running effect and restarts the sequence from the beginning.
    LaunchedEffect(generation) {
        // With animations off, the same land, arrive, done order still runs, just without waiting.
        if (!animationsEnabled) {
            state.land()
            onArrived()
            state.done()
            return@LaunchedEffect
        }
        // coroutineScope returns only after every launched coin finishes, so landing waits for the
        // last coin: 8 × 32 ms stagger + 680 ms flight = 936 ms.
        coroutineScope {
            progresses.forEachIndexed { i, progress ->
                launch {
                    delay(i * COIN_STAGGER_MS)
                    progress.animateTo(1f, tween(COIN_FLIGHT_MS, easing = CoinArcEase))
                }
            }
        }
        state.land()
        onArrived()
        // The "+amount" label rising and fading after the coins land.
        gainProgress.animateTo(1f, tween(GAIN_MS, easing = strongEaseOut))
        state.done()
    }

    Box(modifier = modifier) {
        if (state.flying) {
            Canvas(Modifier.fillMaxSize()) {
                val from = state.from
                val to = state.to
                progresses.forEachIndexed { i, progress ->
                    val t = progress.value
                    // Coins still in their stagger delay (t = 0) or already landed (t = 1) are not
                    // drawn.
                    if (t <= 0f || t >= 1f) return@forEachIndexed
                    val seed = CoinSeeds[i]
                    // The control point sits at the horizontal midpoint plus jitter, and lift dp
                    // above the higher endpoint, so every coin arcs upward.
                    val control = Offset(
                        x = from.x + (to.x - from.x) * 0.5f + seed.jitterX.dp.toPx(),
                        y = minOf(from.y, to.y) - seed.lift.dp.toPx(),
                    )
                    val position = bezier(from, control, to, t)
                    // Scale grows from 0.6 to 1.15 at mid-flight, then shrinks to 0.5 on arrival.
                    val scale = if (t < 0.5f) 0.6f + (t / 0.5f) * 0.55f else 1.15f - ((t - 0.5f) / 0.5f) * 0.65f
                    val sizePx = seed.size.dp.toPx() * scale
                    // Alpha eases from 1 to 0.9 over the flight; colors cycle through CoinColors
                    // by index.
                    val color = CoinColors[i % CoinColors.size].copy(alpha = 1f - t * 0.1f)
                    if (seed.round) {
                        drawCircle(color = color, radius = sizePx / 2f, center = position)
                    } else {
                        drawRoundRect(
                            color = color,
                            topLeft = Offset(position.x - sizePx / 2f, position.y - sizePx / 2f),
                            size = Size(sizePx, sizePx),
                            cornerRadius = CornerRadius(sizePx * 0.25f),
                        )
                    }
                }
            }
        }
        if (state.gaining) {
            // t runs 0 to 1. The label sits 8 dp right of and above the target and rises another
            // 16 dp. Its alpha fades in over the first 30% and out over the remaining 70%.
            val t = gainProgress.value
            Text(
                text = state.gainLabel,
                modifier = Modifier
                    .offset {
                        IntOffset(
                            (state.to.x + 8.dp.toPx()).roundToInt(),
                            (state.to.y - 8.dp.toPx() - 16.dp.toPx() * t).roundToInt(),
                        )
                    }
                    .graphicsLayer { alpha = if (t < 0.3f) t / 0.3f else 1f - (t - 0.3f) / 0.7f },
                color = green900,
                style = MaterialTheme.typography.labelLarge
                    .copy(fontWeight = FontWeight.ExtraBold)
                    .merge(tabularStyle),
            )
        }
    }
}

/** A one-shot burst of tiny dots floating out on first paint, then gone.
 *  When [burstFrom] is set every dot originates at that point; otherwise the dots drift
 *  upward from spots spread over the upper part of the area. */
@Composable
fun EntranceDots(
    colors: List<Color>,
    animationsEnabled: Boolean,
    modifier: Modifier = Modifier,
    count: Int = 12,
    delayMs: Long = 0,
    burstFrom: (DrawScope.() -> Offset)? = null,
) {
    if (!animationsEnabled) return
    val progress = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        delay(delayMs)
        progress.animateTo(1f, tween(620, easing = strongEaseOut))
    }
    // Nothing left to paint once the burst has settled.
    if (progress.value >= 1f) return
    Canvas(modifier) {
        val t = progress.value
        if (t <= 0f) return@Canvas
        // count may exceed the 12 seeds; seeds repeat by index modulo.
        repeat(count) { i ->
            val seed = DotSeeds[i % DotSeeds.size]
            // Without burstFrom, origins spread across the width and between 10% and about 60% of
            // the height.
            val origin = burstFrom?.invoke(this) ?: Offset(size.width * seed.fx, size.height * (0.1f + seed.fy * 0.5f))
            val angle = if (burstFrom != null) seed.angle
            else -90f + (seed.angle - 180f) * 0.42f // mostly-upward spray for the drifting dots
            val radians = Math.toRadians(angle.toDouble())
            // Travel is 30 to about 75 dp, reaching 60% of it by t = 0.35 and the rest by t = 1.
            val distance = (30f + seed.fy * 46f).dp.toPx() * if (t <= 0.35f) 0.6f * (t / 0.35f) else 0.6f + ((t - 0.35f) / 0.65f) * 0.4f
            val alpha = if (t <= 0.35f) t / 0.35f else 1f - (t - 0.35f) / 0.65f
            // Size goes from 50% to 100% by t = 0.35, then shrinks to 20%.
            val sizePx = seed.size.dp.toPx() * if (t <= 0.35f) 0.5f + (t / 0.35f) * 0.5f else 1f - ((t - 0.35f) / 0.65f) * 0.8f
            val position = origin + Offset((cos(radians) * distance).toFloat(), (sin(radians) * distance).toFloat())
            val color = colors[i % colors.size].copy(alpha = alpha.coerceIn(0f, 1f))
            if (seed.round) {
                drawCircle(color = color, radius = sizePx / 2f, center = position)
            } else {
                drawRoundRect(
                    color = color,
                    topLeft = Offset(position.x - sizePx / 2f, position.y - sizePx / 2f),
                    size = Size(sizePx, sizePx),
                    cornerRadius = CornerRadius(sizePx * 0.25f),
                )
            }
        }
    }
}

/**
 * Quadratic Bézier: at t = 0.5 the point is 0.25·start + 0.5·control + 0.25·end.
 */
private fun bezier(start: Offset, control: Offset, end: Offset, t: Float): Offset {
    val inverse = 1f - t
    return start * (inverse * inverse) + control * (2f * inverse * t) + end * (t * t)
}
