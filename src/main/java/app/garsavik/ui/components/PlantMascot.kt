/*
 * Draws a potted plant on a Canvas, scaled from a 72-unit square design grid. One value, shift, is
 * chosen from stage and lifts the leaves, the stem top and everything attached above it together.
 * The leaf and pot shapes are parsed once into shared paths and reused on every draw. Drawing
 * order matters: leaves first, then the stem over their base, then the side leaf and blossom, and
 * the pot last so it hides the stem's lower end.
 */
package app.garsavik.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.garsavik.ui.theme.green900
import app.garsavik.ui.theme.leaf
import app.garsavik.ui.theme.pastelBlush
import app.garsavik.ui.theme.pastelLemon
import kotlin.math.cos
import kotlin.math.sin

/**
 * A little plant mascot that grows with [stage]: 0 is a seedling, from 2 on it has a side leaf,
 * 3 adds a bud and 4 and up a full bloom. [wilted] fades and droops the leaves. Drawn on a
 * 72-unit grid and scaled to [size].
 */
@Composable
fun PlantMascot(modifier: Modifier = Modifier, stage: Int = 0, size: Dp = 74.dp, wilted: Boolean = false) {
    Canvas(modifier.size(size)) {
        // minDimension keeps the whole drawing inside a non-square canvas; a 144-pixel canvas
        // gives s = 2.
        val s = this.size.minDimension / 72f
        withTransform({ scale(s, s, pivot = Offset.Zero) }) {
            // how far the leaves are lifted above the seedling position
            val shift = when (stage) {
                0 -> 0f
                1 -> 7f
                2 -> 11f
                3 -> 14f
                else -> 16f
            }
            val pivot = Offset(36f, 30.5f)
            val leaf = if (wilted) leaf.copy(alpha = .7f) else leaf
            // leaves are slightly larger once the plant has sprouted
            val grow = if (stage == 0) 1f else 1.12f
            // The leaves are lifted by shift, then enlarged around (36, 30.5), the point where
            // both leaf paths meet the stem.
            withTransform({ translate(top = -shift); scale(grow, grow, pivot) }) {
                if (wilted) {
                    // Both leaves turn by 16 degrees in opposite directions around the same pivot,
                    // so their bases stay on the stem.
                    withTransform({ rotate(16f, pivot) }) { drawPath(leafLeft, leaf) }
                    withTransform({ rotate(-16f, pivot) }) { drawPath(leafRight, leaf) }
                } else {
                    drawPath(leafLeft, leaf)
                    drawPath(leafRight, leaf)
                }
            }
            // The stem runs from here down to y = 40, behind the pot rim. For example, stage 2
            // gives shift 11, a top at 15 and a height of 25.
            val stemTop = 26f - shift
            drawRoundRect(leaf, Offset(33.8f, stemTop), Size(4.4f, 40f - stemTop), androidx.compose.ui.geometry.CornerRadius(2.2f))
            if (stage >= 2) {
                // The side leaf's centre sits 4 units above the stem top, and it tilts further
                // when wilted.
                withTransform({ translate(36f, stemTop - 4f); rotate(if (wilted) -42f else -16f, Offset.Zero) }) {
                    drawOval(leaf, Offset(-8.5f, -4f), Size(17f, 8f))
                }
            }
            when {
                stage == 3 -> drawCircle(pastelBlush, 4.4f, Offset(36f, stemTop - 3f))
                stage >= 4 -> {
                    val c = Offset(36f, stemTop - 6f)
                    // Five petals are spaced 72 degrees apart, starting at -90 degrees, which
                    // points straight up because y grows downward. For i = 0 the petal sits 6.5
                    // units directly above c.
                    repeat(5) { i ->
                        val a = Math.toRadians((i * 72 - 90).toDouble())
                        drawCircle(pastelBlush, 4.6f, Offset(c.x + (cos(a) * 6.5).toFloat(), c.y + (sin(a) * 6.5).toFloat()))
                    }
                    // The centre is drawn after the petals so it covers their inner edges.
                    drawCircle(pastelLemon, 3.4f, c)
                }
            }
            // pot
            drawRoundRect(green900, Offset(19f, 39.5f), Size(34f, 8.5f), androidx.compose.ui.geometry.CornerRadius(4.25f))
            // The pot body starts at y = 48, exactly where the rim ends (39.5 + 8.5).
            drawPath(potBody, green900)
        }
    }
}

/**
 * These paths are parsed once when the file is initialised. Each leaf starts and ends at y = 30.5
 * beside the stem.
 */
private val leafLeft = PathParser().parsePathString("M34.5 30.5C30.5 14.5 17 10 13.2 13.2 10.4 27.5 24 33 34.5 30.5Z").toPath()
private val leafRight = PathParser().parsePathString("M37.5 30.5C41 16 53.5 12.5 56.8 15.6 59 27.5 47 32.5 37.5 30.5Z").toPath()
private val potBody = PathParser().parsePathString("M23 48h26l-2.4 12.1c-.6 2.7-2.1 3.9-4.3 3.9H29.7c-2.2 0-3.7-1.2-4.3-3.9Z").toPath()
