/*
 * Runs a full-screen reveal overlay for a newly opened blind box. A dimmed scrim and a white card
 * appear, then a drawn box shakes through three rounds and bursts open. A guy of the given kind
 * rises out of it while a ring, burst particles, confetti and haptic pulses play. A LaunchedEffect
 * coroutine in BoxCeremonyOverlay drives a set of remembered Animatables and a CeremonyPhase
 * value, and the composable tree reads them each frame to choose which pieces to draw and where.
 * Details below the image appear in five staggered steps, ending with the collect button; dismiss
 * plays the exit motion and only then calls onCollect or onCancel.
 */
package app.garsavik.ui.components

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garsavik.engine.GuyKind
import app.garsavik.engine.GuyRarity
import app.garsavik.ui.theme.AppIcons
import app.garsavik.ui.theme.gold
import app.garsavik.ui.theme.green900
import app.garsavik.ui.theme.ink
import app.garsavik.ui.theme.lilacCard
import app.garsavik.ui.theme.lilacDeep
import app.garsavik.ui.theme.lilacLine
import app.garsavik.ui.theme.muted
import app.garsavik.ui.theme.nunitoFamily
import app.garsavik.ui.theme.pastelPeach
import app.garsavik.ui.theme.pastelSky
import app.garsavik.ui.theme.skyInk
import app.garsavik.ui.theme.stone
import app.garsavik.ui.theme.stoneInk
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.PI
import kotlin.math.sin

/**
 * Fixed motion parameters for one confetti piece. x0 is a start position as a fraction of canvas
 * width, and delayMs and durationMs place its fall on the shared timeline. sway is a side-to-side
 * amplitude in dp, and phase offsets that sway in radians. rotSpeed is the total number of degrees
 * turned across the whole fall, not a per-second rate.
 */
private data class Confetto(
    val x0: Float,
    val delayMs: Int,
    val durationMs: Float,
    val sway: Float,
    val phase: Float,
    val rotSpeed: Float,
    val color: Color,
)

/**
 * Shows the ceremony for one kind; collectedCount only decides whether a duplicate-count line
 * appears. The onCollect or onCancel callback is invoked only after the scrim has faded out.
 */
@Composable
fun BoxCeremonyOverlay(
    kind: GuyKind,
    collectedCount: Int,
    animationsEnabled: Boolean,
    onCollect: () -> Unit,
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    /**
     * The >= REVEAL.ordinal checks below depend on the declaration order of CeremonyPhase, so
     * reordering its constants changes what is drawn during collect and exit.
     */
    var phase by remember { mutableStateOf(CeremonyPhase.ENTER) }

    val scrim = remember { Animatable(0f) }
    /**
     * Initial values depend on animationsEnabled so the no-animation path needs no animating: the
     * card starts at full scale, and guyIn, ringAlpha and revealStep (5 shows every slot) start
     * already finished.
     */
    val cardPop = remember { Animatable(if (animationsEnabled) 0.9f else 1f) }
    val shake = remember { Animatable(0f) }
    /**
     * Index of the current shake round, 0 to 2; it picks both the round duration and the shake
     * amplitude.
     */
    val shakeRound = remember { mutableIntStateOf(0) }
    val burst = remember { Animatable(0f) }
    val guyIn = remember { Animatable(if (animationsEnabled) 0f else 1f) }
    val ringAlpha = remember { Animatable(if (animationsEnabled) 0f else 1f) }
    /**
     * Fall progress for the confetti, 0 to 1 over 2700 ms; ConfettiRain rescales it to
     * milliseconds.
     */
    val confetti = remember { Animatable(0f) }
    val revealStep = remember { mutableIntStateOf(if (animationsEnabled) 0 else 5) }
    /**
     * Fly-to-tray progress, animated only by dismiss on the collect path; it stays 0 on cancel and
     * when animations are off.
     */
    val collectT = remember { Animatable(0f) }

    // Fade in, shake the box three rounds, burst it open, then reveal the details one by one.
    LaunchedEffect(animationsEnabled) {
        // With animations off the sequence is skipped: the scrim snaps visible and the phase jumps
        // straight to REVEAL, relying on the end-state initial values above.
        if (!animationsEnabled) {
            scrim.snapTo(1f)
            phase = CeremonyPhase.REVEAL
            return@LaunchedEffect
        }
        // Suspends until the scrim is fully shown, so the card pop and the shaking start only
        // after the 200 ms fade.
        scrim.animateTo(1f, tween(200))
        // Launched rather than awaited, so the 320 ms card pop overlaps the first shake round.
        launch { cardPop.animateTo(1f, tween(320, easing = FastOutSlowInEasing)) }
        phase = CeremonyPhase.SHAKE
        // Three rounds of 480, 420 and 360 ms, 1260 ms in total. Each round restarts shake at 0
        // and buzzes for 25 ms, so the rounds get faster and, through shakeRound, wider.
        repeat(3) { i ->
            shakeRound.intValue = i
            vibrateOneShot(context, 25L)
            shake.snapTo(0f)
            shake.animateTo(1f, tween(SHAKE_ROUND_MS[i], easing = LinearEasing))
        }
        // The phase flips before burst animates, so the box switches to its lid-flying mode on the
        // first burst frame.
        phase = CeremonyPhase.BURST
        vibrateBurst(context)
        // Awaited: REVEAL starts only after the 450 ms burst completes.
        burst.animateTo(1f, tween(450, easing = strongEaseOut))
        phase = CeremonyPhase.REVEAL
        // These three run in parallel with the staged reveal below; guyIn can briefly pass 1
        // because of the overshooting easing.
        launch { guyIn.animateTo(1f, tween(520, easing = ceremonyEaseOutBack)) }
        launch { ringAlpha.animateTo(1f, tween(240)) }
        launch { confetti.animateTo(1f, tween(2700, easing = LinearEasing)) }
        // Reveal steps land 150, 270, 390, 510 and 630 ms into REVEAL, each one opening the next
        // RevealSlot.
        delay(150)
        revealStep.intValue = 1
        delay(120)
        revealStep.intValue = 2
        delay(120)
        revealStep.intValue = 3
        delay(120)
        revealStep.intValue = 4
        delay(120)
        revealStep.intValue = 5
    }

    /**
     * Collect first plays the 500 ms fly-to-tray motion (skipped with animations off). Both paths
     * then fade the scrim out over 180 ms, or instantly with animations off, before the callback
     * fires.
     */
    fun dismiss(collect: Boolean) {
        // Taps arriving after a dismissal has set COLLECT or EXIT are ignored, so no second exit
        // is started.
        if (phase == CeremonyPhase.COLLECT || phase == CeremonyPhase.EXIT) return
        scope.launch {
            if (collect) {
                phase = CeremonyPhase.COLLECT
                if (animationsEnabled) {
                    collectT.animateTo(1f, tween(500, easing = strongEaseOut))
                }
            }
            phase = CeremonyPhase.EXIT
            scrim.animateTo(0f, tween(if (animationsEnabled) 180 else 0))
            // Runs last, after the scrim has reached 0, so the callback fires only once the
            // overlay is fully transparent.
            if (collect) onCollect() else onCancel()
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // Full-screen scrim: its alpha follows scrim, and a tap anywhere outside the card cancels
        // without a ripple.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = scrim.value }
                    .background(ink.copy(alpha = 0.45f))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { dismiss(collect = false) },
                    ),
        )

        // Card alpha is scrim times cardPop, so the card fades with the scrim and grows from 0.9
        // scale. The transform origin at 60% height makes it scale about a point just below
        // centre. The empty click handler consumes taps on the card so they do not reach the
        // scrim's cancel handler.
        Box(
            modifier =
                Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 40.dp)
                    .fillMaxWidth()
                    .graphicsLayer {
                        val p = cardPop.value
                        alpha = scrim.value * p
                        scaleX = p
                        scaleY = p
                        transformOrigin = TransformOrigin(0.5f, 0.6f)
                    }
                    .background(Color.White, RoundedCornerShape(28.dp))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {},
                    ),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(210.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    if (phase.ordinal >= CeremonyPhase.REVEAL.ordinal) {
                        GlowRing(alpha = ringAlpha.value, animationsEnabled = animationsEnabled)
                    }
                    // The box is drawn through the shake and on burst frames before burst reaches
                    // 1. burstT is held at 0 during SHAKE so the lid stays seated.
                    if (phase == CeremonyPhase.SHAKE ||
                        (phase == CeremonyPhase.BURST && burst.value < 1f)
                    ) {
                        // Amplitude grows to 6, 10 and 14 degrees over rounds 0, 1 and 2.
                        CeremonyBox(
                            shakeT = shake.value,
                            shakeAmp = (6f + shakeRound.intValue * 4f),
                            burstT = if (phase == CeremonyPhase.BURST) burst.value else 0f,
                        )
                    }
                    // Burst rings and particles draw only during BURST; the phase moves to REVEAL
                    // right after burst finishes, which removes them.
                    if (phase == CeremonyPhase.BURST) {
                        BurstEffects(t = burst.value)
                    }
                    if (phase.ordinal >= CeremonyPhase.REVEAL.ordinal) {
                        val g = guyIn.value
                        val ct = collectT.value
                        GuyImage(
                            kind = kind,
                            modifier =
                                Modifier
                                    .size(150.dp)
                                    .graphicsLayer {
                                        // On entry, at g = 0 the guy sits 100 dp low at 0.6 scale
                                        // and rises to its slot as g reaches 1. On exit, with g =
                                        // 1 and ct = 0.5, translationY = 310 - 70 = 240 dp and
                                        // translationX = 120 dp. The sine term lifts the middle of
                                        // the path by up to 70 dp.
                                        val rise = (1f - g) * 100.dp.toPx()
                                        val toTray = 620.dp.toPx() * ct
                                        val arc = (sin(ct * PI)).toFloat() * 70.dp.toPx()
                                        translationY = rise + toTray - arc
                                        translationX = 240.dp.toPx() * ct
                                        // Entry and exit scales multiply: at g = 1 and ct = 1 the
                                        // guy is 0.25 of full size.
                                        val s = (0.6f + g * 0.4f) * (1f - ct * 0.75f)
                                        scaleX = s
                                        scaleY = s
                                        // Fades only over the last 40% of the exit; for example,
                                        // ct = 0.8 gives alpha 0.5 and ct = 1 gives 0.
                                        alpha = if (ct > 0.6f) 1f - (ct - 0.6f) / 0.4f else 1f
                                    },
                        )
                    }
                }
                // Each slot unlocks at its revealStep value, 1 through 5, so the details pop in
                // from top to bottom.
                RevealSlot(visible = revealStep.intValue >= 1) {
                    RarityPill(rarity = kind.rarity)
                }
                RevealSlot(visible = revealStep.intValue >= 2) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = kind.cnName(),
                            modifier = Modifier.padding(top = 10.dp),
                            color = ink,
                            style =
                                MaterialTheme.typography.titleLarge.copy(
                                    fontSize = 24.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                    fontFamily = nunitoFamily,
                                ),
                        )
                        // Locale.ENGLISH keeps the uppercase mapping the same whatever the device
                        // locale.
                        Text(
                            text = kind.enName().uppercase(Locale.ENGLISH),
                            modifier = Modifier.padding(top = 2.dp),
                            color = muted,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        // Shown only from the second copy onwards, so a first-time pull has no
                        // count line.
                        if (collectedCount >= 2) {
                            Text(
                                text = "已收集 ×$collectedCount",
                                modifier = Modifier.padding(top = 4.dp),
                                color = lilacDeep,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
                RevealSlot(visible = revealStep.intValue >= 3) {
                    Text(
                        text = kind.gag(),
                        modifier = Modifier.padding(top = 8.dp),
                        color = muted,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                RevealSlot(visible = revealStep.intValue >= 4) {
                    // The serial is the kind's ordinal plus one, zero-padded to two digits:
                    // ordinal 0 shows 01 and ordinal 11 shows 12.
                    Text(
                        text = String.format("SERIES 01 · %02d 号", kind.ordinal + 1),
                        modifier = Modifier.padding(top = 10.dp),
                        color = muted,
                        style =
                            MaterialTheme.typography.labelSmall.copy(
                                fontWeight = FontWeight.ExtraBold,
                                letterSpacing = 1.2.sp,
                            ),
                    )
                }
                RevealSlot(visible = revealStep.intValue >= 5) {
                    // Collecting is reachable only once step 5 is shown; before that, only the
                    // scrim's cancel works.
                    ChunkyButton(
                        text = "收下",
                        onClick = { dismiss(collect = true) },
                        modifier = Modifier.padding(top = 14.dp),
                        icon = AppIcons.Check,
                    )
                }
            }
        }

        // Confetti composes only while it is still falling and never with animations off. Scrim
        // alpha is passed in so the pieces fade along with the exit.
        if (animationsEnabled && phase.ordinal >= CeremonyPhase.REVEAL.ordinal && confetti.value < 1f) {
            ConfettiRain(t = confetti.value, scrimAlpha = scrim.value)
        }
    }
}

/**
 * getSystemService can return null, and each caller then skips the vibration.
 */
private fun vibrator(context: Context): Vibrator? = context.getSystemService(Vibrator::class.java)

private fun vibrateOneShot(
    context: Context,
    ms: Long,
) {
    // A single pulse at the device's default strength, lasting ms milliseconds.
    vibrator(context)?.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
}

private fun vibrateBurst(context: Context) {
    // Timings alternate off and on, starting with off: no wait, a 40 ms buzz, a 30 ms pause, then
    // a 90 ms buzz. Repeat index -1 plays the pattern once.
    vibrator(context)?.vibrate(VibrationEffect.createWaveform(longArrayOf(0L, 40L, 30L, 90L), -1))
}

@Composable
private fun GlowRing(
    alpha: Float,
    animationsEnabled: Boolean,
) {
    // One full turn every 16 s when animated; otherwise a fixed 0 state, so the ring is drawn
    // still.
    val spin by
        if (animationsEnabled) {
            rememberInfiniteTransition(label = "glowring")
                .animateFloat(
                    initialValue = 0f,
                    targetValue = 360f,
                    animationSpec = infiniteRepeatable(tween(16_000, easing = LinearEasing)),
                    label = "glowringSpin",
                )
        } else {
            remember { mutableStateOf(0f) }
        }
    Canvas(modifier = Modifier.size(190.dp).graphicsLayer { this.alpha = alpha }) {
        rotate(spin) {
            // Radius is half the smaller side less 2 dp, so the centred 2 dp stroke stays inside
            // the 190 dp canvas. The dash pattern is 4 dp on and 5 dp off.
            drawCircle(
                color = gold,
                radius = size.minDimension / 2f - 2.dp.toPx(),
                style =
                    Stroke(
                        width = 2.dp.toPx(),
                        pathEffect =
                            PathEffect.dashPathEffect(
                                floatArrayOf(4.dp.toPx(), 5.dp.toPx()),
                            ),
                    ),
            )
        }
    }
}

@Composable
private fun CeremonyBox(
    shakeT: Float,
    shakeAmp: Float,
    burstT: Float,
) {
    // Four half-sine swings per round, that is two full wobbles, tapering to 75% amplitude by the
    // round's end. With amp 6 at t = 0.125 the rotation is 6 × 0.969 ≈ 5.8 degrees.
    val shakeRot = sin(PI.toFloat() * shakeT * 4f) * shakeAmp * (1f - shakeT * 0.25f)
    // The body fades out during the first 35% of the burst (burstT 0.175 gives 0.5) while the lid
    // pieces keep flying.
    val bodyFade = if (burstT <= 0f) 1f else 1f - (burstT / 0.35f).coerceAtMost(1f)
    Column(
        modifier =
            Modifier.graphicsLayer {
                // During the burst the whole box tips 10 degrees and drops 14 dp, pivoting near
                // its base.
                rotationZ = shakeRot + burstT * 10f
                translationY = 14.dp.toPx() * burstT
                alpha = bodyFade
                transformOrigin = TransformOrigin(0.5f, 0.9f)
            },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Knob on top of the lid: it flies up 130 dp and spins 160 degrees while fading out
        // linearly over the burst.
        Box(
            modifier =
                Modifier
                    .size(11.dp, 9.dp)
                    .graphicsLayer {
                        translationY = -burstT * 130.dp.toPx()
                        rotationZ = 160f * burstT
                        alpha = if (burstT > 0f) 1f - burstT else 1f
                    }
                    .background(gold, RoundedCornerShape(3.dp)),
        )
        // Lid: it rises slightly less than the knob (118 dp) and spins 145 degrees, so the two
        // separate in flight.
        Box(
            modifier =
                Modifier
                    .width(58.dp)
                    .height(14.dp)
                    .graphicsLayer {
                        translationY = -burstT * 118.dp.toPx()
                        rotationZ = 145f * burstT
                        alpha = if (burstT > 0f) 1f - burstT else 1f
                    }
                    .background(lilacDeep, RoundedCornerShape(5.dp)),
        )
        Box(
            modifier =
                Modifier
                    .width(47.dp)
                    .height(37.dp)
                    .background(lilacCard, RoundedCornerShape(6.dp))
                    .border(1.dp, lilacLine, RoundedCornerShape(6.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // Vertical ribbon stripe; the question-mark badge is drawn over it because it comes
            // later in the Box.
            Box(modifier = Modifier.width(5.dp).fillMaxHeight().background(gold))
            Box(
                modifier = Modifier.size(19.dp).background(Color.White, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "?",
                    color = lilacDeep,
                    style =
                        MaterialTheme.typography.labelSmall.copy(
                            fontSize = 12.sp,
                            fontWeight = FontWeight.ExtraBold,
                            fontFamily = nunitoFamily,
                            lineHeight = 12.sp,
                        ),
                )
            }
        }
    }
}

@Composable
private fun BurstEffects(t: Float) {
    Canvas(modifier = Modifier.size(210.dp)) {
        // On the 210 dp canvas the base radius is 75 dp, so the ring expands from 22.5 dp at t = 0
        // to 210 dp at t = 1 while its alpha and stroke width shrink.
        val ringR = size.minDimension / 2.8f * (0.3f + 2.5f * t)
        drawCircle(
            color = Color.White,
            radius = ringR,
            center = center,
            alpha = 0.9f * (1f - t),
            style = Stroke(width = 3.dp.toPx() * (1f - 0.6f * t)),
        )
        // Sixteen dots at 22.5-degree steps around the full circle; i % 4 staggers their final
        // distance across 46, 58, 70 and 82 dp.
        for (i in 0 until 16) {
            val angle = Math.toRadians(i * 22.5)
            val dist = (46.dp.toPx() + (i % 4) * 12.dp.toPx()) * t
            val cx = center.x + (kotlin.math.cos(angle) * dist).toFloat()
            val cy = center.y + (sin(angle) * dist).toFloat()
            val c = if (i % 2 == 0) gold else lilacDeep
            // Dot radius cycles through 3, 4.2 and 5.4 dp by i % 3 and halves by the end, while
            // alpha falls to 0.
            val r = (3.dp.toPx() + (i % 3) * 1.2.dp.toPx()) * (1f - 0.5f * t)
            drawCircle(color = c, radius = r, center = Offset(cx, cy), alpha = 1f - t)
        }
    }
}

@Composable
private fun RevealSlot(
    visible: Boolean,
    content: @Composable () -> Unit,
) {
    // Each slot fades in over 160 ms while springing up from 85% scale.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(tween(160)) + scaleIn(celebrationPopSpring, initialScale = 0.85f),
    ) {
        content()
    }
}

/**
 * Built once from deterministic formulas, so every ceremony shows the same 26-piece pattern. For i
 * = 6: x0 = 0.222 + 0.011 = 0.233, the delay is 582 % 500 = 82 ms and the duration is 1700 + 822 =
 * 2522 ms, so it lands 2604 ms into the timeline. Colours cycle through the five entries by i % 5.
 */
private val ConfettiPieces: List<Confetto> =
    run {
        val colors = listOf(gold, green900, lilacDeep, pastelPeach, Color.White)
        List(26) { i ->
            Confetto(
                x0 = ((i * 0.037f) + (i % 5) * 0.011f) % 1f,
                delayMs = (i * 97) % 500,
                durationMs = 1700f + ((i * 137) % 900),
                sway = 14f + (i % 4) * 6f,
                phase = i * 1.7f,
                rotSpeed = 240f + (i % 5) * 90f,
                color = colors[i % colors.size],
            )
        }
    }

@Composable
private fun ConfettiRain(
    t: Float,
    scrimAlpha: Float,
) {
    Canvas(modifier = Modifier.fillMaxSize()) {
        // Progress maps onto a 2870 ms timeline, when the last piece lands, so t = 0.5 is 1435 ms in.
        val elapsed = t * CONFETTI_MS
        for (p in ConfettiPieces) {
            // Local progress of one piece: it clamps to 0 before the piece's delay and to 1 after
            // it lands.
            val local = ((elapsed - p.delayMs) / p.durationMs).coerceIn(0f, 1f)
            // Pieces not yet started or already landed are skipped entirely, rather than drawn at
            // an end position.
            if (local <= 0f || local >= 1f) continue
            // The sway completes 1.5 sine cycles over the fall, offset by the piece's phase.
            val x = p.x0 * size.width + sin(PI.toFloat() * local * 3f + p.phase) * p.sway.dp.toPx()
            // Falls from 20 dp above the top to 40 dp below the bottom, so pieces enter and leave
            // off-screen.
            val y = -20.dp.toPx() + (size.height + 60.dp.toPx()) * local
            // Fades over the last 15% of the fall (local 0.925 gives 0.5), then is multiplied by
            // the scrim alpha.
            val a = (if (local > 0.85f) (1f - local) / 0.15f else 1f) * scrimAlpha
            // Translate then rotate, so each piece spins about its own position. The rect's
            // top-left at (-3, -5) dp centres the 6 × 10 dp rect on that point.
            withTransform({
                translate(left = x, top = y)
                rotate(degrees = p.rotSpeed * local)
            }) {
                drawRect(
                    color = p.color.copy(alpha = a),
                    topLeft = Offset(-3.dp.toPx(), -5.dp.toPx()),
                    size = Size(6.dp.toPx(), 10.dp.toPx()),
                )
            }
        }
    }
}

@Composable
private fun RarityPill(rarity: GuyRarity) {
    // Neither when expression has an else branch, so a new GuyRarity constant fails compilation
    // until it gets colours and a label here.
    val (bg, fg) =
        when (rarity) {
            GuyRarity.COMMON -> stone to stoneInk
            GuyRarity.RARE -> pastelSky to skyInk
            GuyRarity.EPIC -> lilacCard to lilacDeep
            GuyRarity.HIDDEN -> ink to Color.White
        }
    val label =
        when (rarity) {
            GuyRarity.COMMON -> "常见"
            GuyRarity.RARE -> "稀有"
            GuyRarity.EPIC -> "史诗"
            GuyRarity.HIDDEN -> "隐藏"
        }
    // The 999 dp corner radius exceeds half the pill's height, which gives fully rounded ends.
    Text(
        text = label,
        color = fg,
        modifier =
            Modifier
                .background(bg, RoundedCornerShape(999.dp))
                .padding(horizontal = 9.dp, vertical = 3.dp),
        style =
            MaterialTheme.typography.labelSmall.copy(
                fontSize = 10.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 1.sp,
            ),
    )
}

private const val CONFETTI_MS = 2870
/**
 * Per-round shake durations, indexed by shakeRound; the loop runs three rounds, matching the
 * array's length.
 */
private val SHAKE_ROUND_MS = intArrayOf(480, 420, 360)

/** Ease-out with a slight overshoot before settling, for the guy rising out of the box. */
private val ceremonyEaseOutBack: Easing = CubicBezierEasing(0.34f, 1.56f, 0.64f, 1f)
