package app.garsavik.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

import app.garsavik.ui.theme.green900
import app.garsavik.ui.theme.leaf
import app.garsavik.ui.theme.pastelPeach
import app.garsavik.ui.theme.pastelSky
import app.garsavik.ui.theme.pastelTeal

// ── Leaf-burst micro-celebration ─────────────────────────────────────────────
//
// A small shower of round leaves: they blossom out from an origin, then sink and fade
// while tumbling. Nothing is drawn while the burst state is not running.

@Composable
fun rememberLeafBurstState(animationsEnabled: Boolean = rememberAnimationsEnabled()): LeafBurstState =
    remember(animationsEnabled) { LeafBurstState(animationsEnabled) }

/**
 * The burst lasts 900 ms; phase 1 takes the first 55% of it and the fall takes the remaining 45%.
 */
private const val BURST_MS = 900
private const val FALL_DP = 130f
private const val LEAF_COUNT = 9
private const val MID_POINT = 0.55f

/** One leaf of the burst: travel (dp), spin at mid-point and at the end (degrees), colour, width (dp). */
private data class BurstLeaf(val dx: Float, val dy: Float, val rot1: Int, val rot2: Int, val color: Color, val width: Float)

/**
 * Built once and shared by every overlay, so all bursts look the same.
 */
private val burstLeaves: List<BurstLeaf> = buildList {
    val palette = listOf(
        leaf, green900, pastelPeach,
        pastelSky, pastelTeal,
    )
    repeat(LEAF_COUNT) { i ->
        val angle = -160f + 17.5f * i // a fan shooting up and out, like a pop
        // Travel ranges from 70 to 139 dp: i = 1 gives 107, i = 2 gives 74.
        val dist = 70f + (i * 37 % 70)
        val rad = Math.toRadians(angle.toDouble())
        // Deterministic scatter — varied but identical every run.
        add(
            BurstLeaf(
                dx = (cos(rad) * dist).toFloat(),
                dy = (sin(rad) * dist).toFloat(),
                rot1 = (i * 97 % 260) - 130,
                rot2 = (i * 173 % 420) - 210,
                color = palette[i % palette.size],
                width = 12f + (i % 3) * 2f,
            ),
        )
    }
}

/**
 * Draws the burst over its parent. Parent-order matters: place this AFTER (on top of) the
 * content it celebrates. [origin] is where the leaves bloom — the canvas centre by default.
 */
@Composable
fun LeafBurstOverlay(
    state: LeafBurstState,
    modifier: Modifier = Modifier,
    origin: DrawScope.() -> Offset = { center },
) {
    // Returning before the Canvas means an idle overlay adds no drawing at all.
    if (!state.running) return
    val draw: DrawScope.() -> Unit = {
        val t = state.progressValue
        val o = origin()
        burstLeaves.forEach { l ->
            // Phase 1 (0–.55): blossom out; phase 2 (.55–1): sink + fade + spin out.
            val gx: Float
            val gy: Float
            val spin: Float
            val alpha: Float
            if (t <= MID_POINT) {
                // Phase 1 ends at k = 1 with the values phase 2 starts from at k = 0, so the
                // motion never jumps.
                val k = t / MID_POINT
                gx = l.dx * k; gy = l.dy * k; spin = l.rot1 * k; alpha = 1f
            } else {
                // 0.45 is 1 - MID_POINT. At t = 1, k = 1: the leaf drifts to 1.5 × dx, drops 130
                // dp below dy and fades to alpha 0.
                val k = (t - MID_POINT) / 0.45f
                gx = l.dx * (1f + 0.5f * k)
                gy = l.dy + FALL_DP * k
                spin = l.rot1 + (l.rot2 - l.rot1) * k
                alpha = 1f - k
            }
            val w = l.width.dp.toPx()
            // A 12 dp leaf is drawn as a 12 × 7.68 dp oval.
            val h = (l.width * 0.64f).dp.toPx()
            val cx = o.x + gx.dp.toPx()
            val cy = o.y + gy.dp.toPx()
            // Translate first, then rotate, so each oval spins around its own centre rather than
            // the origin.
            withTransform({
                translate(cx, cy)
                rotate(degrees = spin)
            }) {
                drawOval(
                    color = l.color.copy(alpha = alpha),
                    topLeft = Offset(-w / 2f, -h / 2f),
                    size = Size(w, h),
                )
            }
        }
    }
    Canvas(modifier = modifier, onDraw = draw)
}
