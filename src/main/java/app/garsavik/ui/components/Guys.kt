/*
 * Draws a set of cartoon characters on a Compose Canvas, picks one per GuyKind, and maps kinds and
 * rarities to names, one-line blurbs and chip colors. Each sprite combines its animate flag with
 * rememberAnimationsEnabled(), feeds that into guyLoop or guyCycle to get a 0..1 float, and
 * applies the float inside nested withTransform blocks around shared, pre-parsed paths. All
 * geometry lives in a 72-unit design square: every canvas first scales by minDimension / 72, so
 * path coordinates, pivots and stroke widths are all in those units. When motion is off the
 * drivers return 0 and most transforms are skipped, which leaves a static pose.
 */
package app.garsavik.ui.components

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.StartOffsetType
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp

import app.garsavik.engine.GuyKind
import app.garsavik.engine.GuyRarity
import app.garsavik.ui.theme.green100
import app.garsavik.ui.theme.green900
import app.garsavik.ui.theme.ink
import app.garsavik.ui.theme.pastelLemon
import app.garsavik.ui.theme.PastelLilac
import app.garsavik.ui.theme.pastelPeach
import app.garsavik.ui.theme.pastelSky
import app.garsavik.ui.theme.pastelTeal

/* ─── 长期动画驱动 ──────────────────────────────────────────────────── */

// 0→1→0 往返循环；关闭时恒为 0
@Composable
private fun guyLoop(
    label: String,
    halfMs: Int,
    phaseMs: Int,
    enabled: Boolean,
): Float {
    // Returning before the transition is remembered means switching enabled off drops the
    // transition, and switching it back on starts a fresh one from its start offset rather than
    // resuming.
    if (!enabled) return 0f
    val t = rememberInfiniteTransition(label = label)
    // Each half of the round trip takes halfMs with GuyEase, so a full period is twice that, e.g.
    // 1300 gives 2600 ms. The FastForward offset starts as if phaseMs had already passed, so
    // sprites with different phaseMs run out of step instead of waiting.
    val v by t.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(halfMs, easing = GuyEase),
            repeatMode = RepeatMode.Reverse,
            initialStartOffset = StartOffset(phaseMs, StartOffsetType.FastForward),
        ),
        label = label,
    )
    return v
}

// 0→1 线性单向循环；关闭时恒为 0
@Composable
private fun guyCycle(label: String, periodMs: Int, enabled: Boolean): Float {
    // Same early return as guyLoop: disabling drops the transition, and re-enabling restarts it at
    // 0.
    if (!enabled) return 0f
    val t = rememberInfiniteTransition(label = label)
    // Restart jumps from 1 straight back to 0, so callers must draw the same pose at both ends;
    // nomnomHopY returns 0 at t = 0 and at t = 1.
    val v by t.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(periodMs, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = label,
    )
    return v
}

/**
 * 按 kind 绘制对应精灵。
 */
@Composable
fun Guy(
    kind: GuyKind,
    modifier: Modifier = Modifier,
    size: Dp = 64.dp,
    animate: Boolean = true,
    phaseMs: Int = 0,
) {
    // Several kinds share one sprite: BUFFER and PAYDAY draw a normal Bloop, TOASTY draws Nomnom,
    // BROKE draws Ghosted, GONE draws Sleepy.
    when (kind) {
        GuyKind.BLOOP, GuyKind.BUFFER, GuyKind.PAYDAY ->
            BloopGuy(modifier, deflated = false, size = size, animate = animate, phaseMs = phaseMs)
        GuyKind.STARRY_BLOOP ->
            StarryBloopGuy(modifier, size, animate, phaseMs)
        GuyKind.NOMNOM, GuyKind.TOASTY ->
            NomnomGuy(modifier, size, animate, phaseMs)
        GuyKind.GHOSTED, GuyKind.BROKE ->
            GhostedGuy(modifier, size, animate, phaseMs)
        GuyKind.SLEEPY, GuyKind.GONE ->
            SleepyGuy(modifier, size, animate, phaseMs)
    }
}

/**
 * Bloop —— 圆润水滴，呼吸般伸缩，顶上一根小尖角左右摆动。
 * deflated 时瘪成一团、闭眼一字嘴。
 */
@Composable
fun BloopGuy(
    modifier: Modifier = Modifier,
    deflated: Boolean = false,
    size: Dp = 72.dp,
    animate: Boolean = true,
    phaseMs: Int = 0,
) {
    val motionOn = rememberAnimationsEnabled()
    // 瘪一瘪：0 = 正常，1 = 萎成一团。
    val wilt by animateFloatAsState(
        targetValue = if (deflated) 1f else 0f,
        animationSpec = if (motionOn) tween(400, easing = GuyEase) else snap(),
        label = "bloopWilt",
    )
    // Once fully wilted the wobble loop stops and phase becomes 0; the lerps below ignore phase at
    // w = 1, so nothing visible changes.
    val withinBudget = animate && motionOn && wilt < 1f
    val phase = guyLoop("bloopWobble", 1300, phaseMs, withinBudget)

    Canvas(modifier = modifier.size(size)) {
        // minDimension keeps the 72-unit art square on non-square canvases, e.g. a 144 × 100 px
        // canvas gives s ≈ 1.39, and the art is anchored at the top-left corner, not centered.
        val s = this.size.minDimension / 72f
        val w = wilt
        // The whole sprite fades to 0.85 alpha when fully wilted.
        val inkA = 1f - 0.15f * w
        withTransform({ scale(s, s, Offset.Zero) }) {
            // The shadow is drawn outside the body transform, so it neither breathes nor squashes.
            groundShadow(36f, 61f, 18f, 2.6f)
            // 身体：正常 = 呼吸，瘪时 = 扁扁一滩
            withTransform({
                // With w = 0 and phase = 1 the body scales to 1.03 wide by 0.965 tall; with w = 1
                // it is a fixed 1.04 by 0.75. The base pivot keeps the bottom edge in place.
                scale(
                    lerp(1f + 0.03f * phase, 1.04f, w),
                    lerp(1f - 0.035f * phase, 0.75f, w),
                    BloopBasePivot,
                )
            }) {
                drawGuyBody(bloopBodyPath, pastelTeal, alpha = inkA)
                if (w < 1f) {
                    // The happy and sleeping faces cross-fade: at w = 0.5, inkA = 0.925 and both
                    // faces draw at about 0.46 alpha. The guards skip a face whose alpha would be
                    // 0.
                    val face = ink.copy(alpha = inkA * (1f - w))
                    drawOval(face, Offset(27.9f, 33.9f), Size(4.2f, 6.2f)) // 左眼
                    drawOval(face, Offset(39.9f, 33.9f), Size(4.2f, 6.2f)) // 右眼
                    drawPath(bloopMouthPath, face)                          // 微笑
                }
                if (w > 0f) {
                    val sad = ink.copy(alpha = inkA * w)
                    drawPath(bloopEyeShutLPath, sad, style = guyStrokeThin) // 闭眼线
                    drawPath(bloopEyeShutRPath, sad, style = guyStrokeThin)
                    drawPath(bloopMouthFlatPath, sad, style = guyStrokeThin) // 一字嘴
                }
            }
            // 冒泡尖：正常摆动，瘪时耷拉
            withTransform({ rotate(lerp(-4f + 8f * phase, -8f, w), BloopTipPivot) }) {
                drawGuyBody(bloopTipPath, pastelTeal, alpha = inkA)
            }
        }
    }
}

/**
 * The base pivot sits at the bottom of bloopBodyPath, and the tip pivot sits where bloopTipPath
 * meets the top of the body.
 */
private val BloopBasePivot = Offset(36f, 58.5f)
private val BloopTipPivot = Offset(36.1f, 16.9f)

/**
 * 星夜 Bloop —— 沿用 Bloop 轮廓，墨色身体 + 柠檬色眼睛与嘴，
 * 三颗四角星点缀。
 */
@Composable
fun StarryBloopGuy(
    modifier: Modifier = Modifier,
    size: Dp = 72.dp,
    animate: Boolean = true,
    phaseMs: Int = 0,
) {
    val withinBudget = animate && rememberAnimationsEnabled()
    val phase = guyLoop("starryWobble", 1300, phaseMs, withinBudget)

    Canvas(modifier = modifier.size(size)) {
        val s = this.size.minDimension / 72f
        withTransform({ scale(s, s, Offset.Zero) }) {
            groundShadow(36f, 61f, 18f, 2.6f)
            withTransform({
                // The scale is only applied while animating; with no transform the body is drawn
                // at rest.
                if (withinBudget) {
                    scale(1f + 0.03f * phase, 1f - 0.035f * phase, BloopBasePivot)
                }
            }) {
                // The body is filled in ink with no outline stroke, unlike drawGuyBody. The stars
                // and the lemon face are drawn afterwards so they sit on top of it.
                drawPath(bloopBodyPath, ink)
                // 三颗星点
                starPoint(27.5f, 25.5f, 2.6f)
                starPoint(44.0f, 30.5f, 2.0f)
                starPoint(31.5f, 48.0f, 1.7f)
                // 柠檬色眼睛和嘴
                drawOval(pastelLemon, Offset(27.9f, 33.9f), Size(4.2f, 6.2f))
                drawOval(pastelLemon, Offset(39.9f, 33.9f), Size(4.2f, 6.2f))
                drawPath(bloopMouthPath, pastelLemon)
            }
            withTransform({
                if (withinBudget) {
                    rotate(-4f + 8f * phase, BloopTipPivot)
                }
            }) {
                drawPath(bloopTipPath, ink)
            }
        }
    }
}

/**
 * Paths are parsed once and shared by every sprite instance; StarryBloopGuy reuses the Bloop body,
 * tip and mouth.
 */
private val bloopBodyPath = PathParser()
    .parsePathString("M36 16 C44 16.5 51 24 54 33 C56.5 41 55.5 50 48 54.5 C42 58 30 58.5 23.5 55 C16 51 15.5 41.5 18 33.5 C21 24.5 28 16.5 36 16 Z")
    .toPath()
private val bloopTipPath = PathParser()
    .parsePathString("M34.5 17.5 C34 14 34.5 11.5 36.2 10 C37.8 11.8 38.3 14 37.5 17.5 Z").toPath()
// 月牙嘴
private val bloopMouthPath = PathParser().parsePathString("M33 45.5 a3 2.4 0 0 0 6 0 Z").toPath()
/**
 * The shut-eye and flat-mouth paths are open lines, drawn only with guyStrokeThin.
 */
private val bloopEyeShutLPath = PathParser().parsePathString("M27.9 36.4 q2.1 2.6 4.2 0").toPath()
private val bloopEyeShutRPath = PathParser().parsePathString("M39.9 36.4 q2.1 2.6 4.2 0").toPath()
private val bloopMouthFlatPath = PathParser().parsePathString("M33.2 46 h5.6").toPath()

/* ─── 口口 · nomnom ─────────────────────────────────────────────────── */

/**
 * 口口 — 吃货。圆鼓鼓的桃色身体 + 咀嚼嘴 + 小跳步——不是
 * 待机卡通走，只是弹一下的感觉。
 */
@Composable
fun NomnomGuy(
    modifier: Modifier = Modifier,
    size: Dp = 72.dp,
    animate: Boolean = true,
    phaseMs: Int = 0,
) {
    val withinBudget = animate && rememberAnimationsEnabled()
    val chew = guyLoop("nomnomChew", 575, phaseMs, withinBudget)  // ≈0.87/s
    // guyCycle takes no phase, so every Nomnom hops in step whatever phaseMs is.
    val hop = guyCycle("nomnomHop", 5000, withinBudget)

    Canvas(modifier = modifier.size(size)) {
        val s = this.size.minDimension / 72f
        withTransform({ scale(s, s, Offset.Zero) }) {
            groundShadow(36f, 61f, 18f, 2.6f)
            withTransform({
                if (withinBudget) {
                    // A negative y moves the body up; the shadow stays outside this transform, on
                    // the ground.
                    translate(0f, nomnomHopY(hop))
                }
            }) {
                drawGuyBody(nomnomBodyPath, pastelPeach)
                // 眼睛
                drawOval(ink, Offset(27.5f, 20.9f), Size(4.0f, 5.2f))
                drawOval(ink, Offset(40.5f, 20.9f), Size(4.0f, 5.2f))
                // 大 U 形嘴，yScale 1–0.84 咀嚼
                withTransform({
                    if (withinBudget) {
                        // The pivot sits near the mouth's top edge, so chewing pulls the lower lip
                        // up by as much as 16%.
                        scale(1f, 1f - 0.16f * chew, NomnomMouthPivot)
                    }
                }) {
                    drawPath(nomnomMouthPath, ink)
                }
            }
        }
    }
}

/* 跳步：底部停 86%，4% 跳到 -4.5px，4% 落回，2.5% 小跳 -1.5，再 3.5%
 * 落回 */
private fun nomnomHopY(t: Float): Float = when {
    // Most of the cycle, up to 86%, is spent resting on the ground.
    t < 0.860f -> 0f
    t < 0.900f -> -4.5f * ((t - 0.860f) / 0.040f)
    t < 0.940f -> -4.5f * (1f - (t - 0.900f) / 0.040f)
    t < 0.965f -> -1.5f * ((t - 0.940f) / 0.025f)
    else -> -1.5f * (1f - (t - 0.965f) / 0.035f)
}

private val NomnomMouthPivot = Offset(36.2f, 36.1f)

// 口口的圆身体
private val nomnomBodyPath = PathParser()
    .parsePathString("M36 13 C48 13 56.5 23 57 34.5 C57.5 46.5 47.5 57.5 36 58 C24 57.5 14.5 47 15 35 C15.5 23.5 24 13.5 36 13 Z")
    .toPath()
/**
 * An elliptical arc forms the bottom of the U, and a shallow quadratic curve closes the top edge.
 */
private val nomnomMouthPath = PathParser()
    .parsePathString("M21.5 37 A16 14.5 0 0 0 51 37 Q36 35.2 21.5 37 Z").toPath()

/* ─── 飘飘 · 幽灵 ghosted ──────────────────────────────────────────── */

/**
 * 飘飘 — 歪着头的幽灵，上下飘浮并轻轻晃动。
 */
@Composable
fun GhostedGuy(
    modifier: Modifier = Modifier,
    size: Dp = 72.dp,
    animate: Boolean = true,
    phaseMs: Int = 0,
) {
    val withinBudget = animate && rememberAnimationsEnabled()
    val float = guyLoop("ghostFloat", 1500, phaseMs, withinBudget)
    // Both loops have a 3000 ms period, and the extra 1500 ms puts wobble half a cycle ahead: it
    // starts at 1 while float starts at 0, so the two move in opposite directions.
    val wobble = guyLoop("ghostWobble", 1500, phaseMs + 1500, withinBudget)

    Canvas(modifier = modifier.size(size)) {
        val s = this.size.minDimension / 72f
        withTransform({ scale(s, s, Offset.Zero) }) {
            groundShadow(36f, 60f, 17f, 2.5f)
            // The calls compose so that the content is scaled first, then tilted, then lifted. The
            // -6° tilt applies even when not animating.
            withTransform({
                if (withinBudget) {
                    // Lifts the ghost by up to 4 units while its shadow stays put.
                    translate(0f, float * -4f)
                }
                // 静态倾斜
                rotate(-6f, GhostTiltPivot)
                if (withinBudget) {
                    scale(1f + 0.03f * wobble, 1f - 0.015f * wobble, GhostBasePivot)
                }
            }) {
                drawGuyBody(ghostBodyPath, green100)
                drawPath(ghostEyeLPath, ink, style = guyStrokeThin)
                drawPath(ghostEyeRPath, ink, style = guyStrokeThin)
                drawPath(ghostMouthPath, ink, style = guyStrokeSmile)
            }
        }
    }
}

// 倾斜绕身体中部，晃动绕底部
private val GhostTiltPivot = Offset(36.5f, 37.8f)
/**
 * The wobble scales around the bottom of the wavy hem, so the hem stays near the same height.
 */
private val GhostBasePivot = Offset(36.5f, 54f)

// 圆顶幽灵 + 波浪底
private val ghostBodyPath = PathParser()
    .parsePathString("M18.5 45 C17.5 29.5 25 14.5 36.5 14 C48.5 13.5 56 28.5 55.5 44 C55.5 48 52.5 51 50 48.8 C47.8 46.9 45.5 47.6 44.5 50.6 C43.5 53.4 39.8 54 37.8 51.4 C36.2 49.4 33.5 49.4 32 51.4 C30.3 53.7 26.5 53 25.5 50.2 C24.7 48 22 47.6 20.6 49.6 C19.2 51.6 17.6 48.5 18.5 45 Z")
    .toPath()
private val ghostEyeLPath = PathParser().parsePathString("M26.5 33 q3 -3.5 6 0").toPath()
private val ghostEyeRPath = PathParser().parsePathString("M40 33 q3 -3.5 6 0").toPath()
private val ghostMouthPath = PathParser().parsePathString("M33.5 40 q3 2 6.5 0.3").toPath()

/* ─── 困困 · sleepy ─────────────────────────────────────────────────── */

/**
 * 困困 — 淡紫云团身体 + 闭眼 + 鼻涕泡——慢慢起伏呼吸，
 * 泡泡随呼吸胀缩。
 */
@Composable
fun SleepyGuy(
    modifier: Modifier = Modifier,
    size: Dp = 72.dp,
    animate: Boolean = true,
    phaseMs: Int = 0,
) {
    val withinBudget = animate && rememberAnimationsEnabled()
    // The 2000 ms half-cycle gives one 4-second breath.
    val phase = guyLoop("sleepyBreath", 2000, phaseMs, withinBudget)

    Canvas(modifier = modifier.size(size)) {
        val s = this.size.minDimension / 72f
        withTransform({ scale(s, s, Offset.Zero) }) {
            groundShadow(36f, 54.5f, 17f, 2.5f)
            // 身体随呼吸缓缓胀缩
            withTransform({
                if (withinBudget) {
                    // The body grows by up to 3% wide and 2.5% tall, pinned at its base so it
                    // swells upward.
                    scale(1f + 0.03f * phase, 1f + 0.025f * phase, SleepyBasePivot)
                }
            }) {
                drawGuyBody(sleepyBodyPath, PastelLilac)
                drawPath(sleepyEyeLPath, ink, style = guyStrokeThin)
                drawPath(sleepyEyeRPath, ink, style = guyStrokeThin)
                drawOval(ink, Offset(34.3f, 38.9f), Size(4.4f, 5.2f)) // 微张的圆嘴
                // 大泡泡缓慢冒大又收回
                withTransform({
                    if (withinBudget) {
                        // k ranges from 0.78 to 1.12, e.g. phase 0.5 gives 0.95. The bubble sits
                        // inside the body transform, so it also picks up the body's breathing
                        // scale.
                        val k = 0.78f + 0.34f * phase
                        scale(k, k, SleepyBubblePivot)
                    }
                }) {
                    // A translucent white fill first, then an ink outline of the same circle on
                    // top.
                    drawCircle(
                        Color.White.copy(alpha = 0.72f),
                        radius = 3.2f,
                        center = Offset(45.5f, 36.5f),
                    )
                    drawCircle(ink, radius = 3.2f, center = Offset(45.5f, 36.5f), style = Stroke(1.2f))
                }
            }
        }
    }
}

private val SleepyBasePivot = Offset(36.5f, 51f)
private val SleepyBubblePivot = Offset(43.6f, 38.4f)

private val sleepyBodyPath = PathParser()
    .parsePathString("M18.5 49.5 C13.5 49 11.5 44 14 40 C16 36.8 19 35 22 34.2 C21.8 27.8 26.5 22.5 32.5 22.2 C35.5 18 42 17.2 46.5 20.5 C50.5 17.8 55.8 21 56.8 26.2 C60.5 28.5 61.5 34 58.5 38.2 C60.8 43 57.5 48.8 52 49.8 C45 51 25 50.8 18.5 49.5 Z")
    .toPath()
private val sleepyEyeLPath = PathParser().parsePathString("M27 33 q3 2.6 6 0").toPath()
private val sleepyEyeRPath = PathParser().parsePathString("M40 33 q3 2.6 6 0").toPath()

/* ─── 共用绘制 ──────────────────────────────────────────────────────── */

private val GuyEase = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)

/**
 * Widths are in design units and grow with the canvas scale, e.g. 2.8 becomes 5.6 px at s = 2.
 */
private val guyStroke = Stroke(width = 2.8f, cap = StrokeCap.Round, join = StrokeJoin.Round)
private val guyStrokeThin = Stroke(width = 2.2f, cap = StrokeCap.Round, join = StrokeJoin.Round)
private val guyStrokeSmile = Stroke(width = 2.0f, cap = StrokeCap.Round, join = StrokeJoin.Round)

// 以原点为中心、半径 1 的四角星
private val starUnitPath = PathParser()
    .parsePathString("M0 -1 C0.18 -0.32 0.32 -0.18 1 0 C0.32 0.18 0.18 0.32 0 1 C-0.18 0.32 -0.32 0.18 -1 0 C-0.32 -0.18 -0.18 -0.32 0 -1 Z")
    .toPath()

// 脚下的淡椭圆阴影，(cx, cy) 为中心
private fun DrawScope.groundShadow(cx: Float, cy: Float, rx: Float, ry: Float) {
    // rx and ry are radii, so the oval's box spans twice each, centered on (cx, cy).
    drawOval(
        ink.copy(alpha = 0.07f),
        topLeft = Offset(cx - rx, cy - ry),
        size = Size(rx * 2f, 2f * ry),
    )
}

// 填充 + 墨色描边
private fun DrawScope.drawGuyBody(path: Path, fill: Color, alpha: Float = 1f) {
    // Fill goes first so the outline sits on top; both share the same alpha, so a fade applies to
    // the outline too.
    drawPath(path, fill.copy(alpha = alpha))
    drawPath(path, ink.copy(alpha = alpha), style = guyStroke)
}

/**
 * Translating before scaling puts the star's center at (cx, cy) with radius r. In the other order,
 * the offset would be scaled by r as well.
 */
private fun DrawScope.starPoint(cx: Float, cy: Float, r: Float) {
    withTransform({
        translate(cx, cy)
        scale(r, r, Offset.Zero)
    }) {
        drawPath(starUnitPath, pastelLemon)
    }
}

/* ─── 元数据 ────────────────────────────────────────────────────────── */

fun GuyKind.cnName(): String = when (this) {
    GuyKind.BLOOP -> "布鲁"
    GuyKind.NOMNOM -> "口口"
    GuyKind.GHOSTED -> "飘飘"
    GuyKind.SLEEPY -> "困困"
    GuyKind.STARRY_BLOOP -> "星夜布鲁"
    GuyKind.BUFFER -> "囤囤"
    GuyKind.TOASTY -> "暖暖"
    GuyKind.BROKE -> "空空"
    GuyKind.PAYDAY -> "发发"
    GuyKind.GONE -> "溜溜"
}

fun GuyKind.enName(): String = when (this) {
    GuyKind.BLOOP -> "Bloop"
    GuyKind.NOMNOM -> "Nomnom"
    GuyKind.GHOSTED -> "Ghosted"
    GuyKind.SLEEPY -> "Sleepy"
    GuyKind.STARRY_BLOOP -> "Starry Bloop"
    GuyKind.BUFFER -> "Buffer"
    GuyKind.TOASTY -> "Toasty"
    GuyKind.BROKE -> "Broke"
    GuyKind.PAYDAY -> "Payday"
    GuyKind.GONE -> "Gone"
}

/**
 * Joins the English and Chinese names with a space, e.g. BLOOP gives "Bloop 布鲁".
 */
fun GuyKind.displayName(): String = "${enName()} ${cnName()}"

fun GuyKind.gag(): String = when (this) {
    GuyKind.BLOOP -> "软成一摊，但账记得清清楚楚。"
    GuyKind.NOMNOM -> "嘴即本体。看见吃的，账就清了。"
    GuyKind.GHOSTED -> "已读不回你的每一次消费冲动。"
    GuyKind.SLEEPY -> "睡着了，也在帮你守着钱。"
    GuyKind.STARRY_BLOOP -> "3% 的人才见过的夜。"
    GuyKind.BUFFER -> "总在余额前面，默默垫一层。"
    GuyKind.TOASTY -> "钱包不冷，心也不冷。"
    GuyKind.BROKE -> "口袋翻出来，风都能穿过去。"
    GuyKind.PAYDAY -> "发薪日限定的好心情，过期不候。"
    GuyKind.GONE -> "一转眼，钱和它都不见了。"
}

/**
 * Labels come from the kind's rarity, not from the kind itself, so kinds with the same rarity
 * share a label.
 */
fun GuyKind.rarityLabel(): String = when (rarity) {
    GuyRarity.COMMON -> "常见"
    GuyRarity.RARE -> "稀有"
    GuyRarity.EPIC -> "史诗"
    GuyRarity.HIDDEN -> "隐藏"
}

/** 稀有度 → (背景, 文字) 配色。 */
fun GuyRarity.chipColors(): Pair<Color, Color> = when (this) {
    GuyRarity.COMMON -> green100 to green900
    GuyRarity.RARE -> pastelSky to ink
    GuyRarity.EPIC -> PastelLilac to ink
    GuyRarity.HIDDEN -> ink to pastelLemon
}
