package app.garsavik.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garsavik.engine.GuyKind
import app.garsavik.ui.components.GuyImage
import app.garsavik.ui.components.discColor
import app.garsavik.ui.components.traits
import app.garsavik.ui.components.dexChipColors
import app.garsavik.ui.components.dexRarityLabel
import app.garsavik.ui.components.earnFor
import app.garsavik.ui.components.cnName
import app.garsavik.ui.components.enName
import app.garsavik.ui.components.gag
import app.garsavik.ui.theme.green100
import app.garsavik.ui.theme.green300
import app.garsavik.ui.theme.hairline
import app.garsavik.ui.theme.ink
import app.garsavik.ui.theme.muted
import app.garsavik.ui.theme.stoneInk
import app.garsavik.ui.theme.nunitoFamily

/** column matrix that washes the sprite toward warm stone + flattens its saturation — reads "the poor guy has wilted" */
private val WiltMatrix = ColorMatrix().apply {
    // Desaturate to 60% first, then add a warm offset. Matrix products don't commute, so swapping
    // these two steps gives a different tint.
    setToSaturation(.6f)
    // Offsets are in 0–255 channel units: red gains 14, green 11 and blue 8, so whites lean warm.
    // Results clamp at 255.
    timesAssign(
        ColorMatrix(
            floatArrayOf(
                1f, 0f, 0f, 0f, 14f,
                0f, 1f, 0f, 0f, 11f,
                0f, 0f, 1f, 0f, 8f,
                0f, 0f, 0f, 1f, 0f,
            )
        )
    )
}

/** bottom sheet showing one guy big and breathing (wilted if [wilted]) */
@Composable
private fun GuyDetailSheet(kind: GuyKind, wilted: Boolean, animationsEnabled: Boolean, onDismiss: () -> Unit) {
    // live breathe
    val breathe = rememberInfiniteTransition("guyBreath")
    // Grows 2.8% over 1600 ms, then reverses, so one full breath takes 3.2 s.
    val breatheScale by breathe.animateFloat(
        initialValue = 1f,
        targetValue = 1.028f,
        animationSpec = infiniteRepeatable(tween(1600, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "guyBreathScale",
    )

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = Color.White,
        scrimColor = ink.copy(alpha = 0.32f),
        dragHandle = { Box(Modifier.padding(top = 8.dp).size(36.dp, 4.dp).clip(RoundedCornerShape(999.dp)).background(ink.copy(alpha = 0.32f))) },
    ) {
        // The nav-bar inset is added on top of the 26 dp bottom padding, so content clears gesture
        // bars.
        Column(
            Modifier.fillMaxWidth().padding(bottom = 26.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // collection marker
            Text(
                "SERIES 01 · WEIRD LITTLE GUYS",
                color = muted,
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp, letterSpacing = 1.4.sp),
            )

            // rarity chip
            val (chipBg, chipFg) = dexChipColors(kind.rarity)
            // Both the chip fill and the star/label colour come from the rarity, so they always
            // match.
            Surface(
                shape = RoundedCornerShape(999.dp),
                color = chipBg,
                modifier = Modifier.padding(top = 10.dp),
            ) {
                Row(Modifier.padding(horizontal = 10.dp, vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Decorative only. The rarity label beside it is what screen readers announce.
                    Icon(Icons.Rounded.Star, contentDescription = null, tint = chipFg, modifier = Modifier.size(9.dp))
                    Spacer(Modifier.width(4.dp))
                    Text(dexRarityLabel(kind.rarity), color = chipFg, style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp))
                }
            }

            // the guy, big
            Box(Modifier.padding(top = 20.dp, bottom = 8.dp), contentAlignment = Alignment.Center) {
                // The 150 dp disc around the 126 dp sprite leaves a 12 dp coloured ring on each
                // side.
                Box(Modifier.size(150.dp).clip(CircleShape).background(discColor(kind)), contentAlignment = Alignment.Center) {
                    GuyImage(
                        kind,
                        Modifier.size(126.dp).graphicsLayer {
                            // Reading breatheScale inside this block means each animation frame
                            // only redraws the layer and doesn't recompose the sheet.
                            val wiltBow = if (wilted) 0.93f else 1f
                            // Only the height changes. A wilted guy peaks at 1.028 × 0.93 ≈ 0.956
                            // of full height. With animations off, the height stays fixed at 1 or
                            // 0.93.
                            scaleY = (if (animationsEnabled) breatheScale else 1f) * wiltBow
                            // Pivot at the bottom centre, so the guy grows and sags from his feet
                            // instead of drifting off the disc.
                            transformOrigin = TransformOrigin(0.5f, 1f)
                        },
                        colorFilter = if (wilted) ColorFilter.colorMatrix(WiltMatrix) else null,
                    )
                }
            }

            Text(cnName(kind), modifier = Modifier.padding(top = 4.dp), color = ink, style = MaterialTheme.typography.titleLarge.copy(fontSize = 19.sp, fontWeight = FontWeight.ExtraBold, fontFamily = nunitoFamily))
            Text(enName(kind), modifier = Modifier.padding(top = 2.dp), color = muted, style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp))

            // the joke
            Text(
                gag(kind),
                modifier = Modifier.padding(top = 12.dp, start = 34.dp, end = 34.dp),
                color = stoneInk,
                style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp),
                textAlign = TextAlign.Center,
            )

            // how you got it
            Surface(shape = RoundedCornerShape(12.dp), color = green100, modifier = Modifier.padding(top = 16.dp)) {
                Row(Modifier.padding(horizontal = 10.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Decorative only. The text that follows carries the meaning.
                    Icon(Icons.Rounded.AutoAwesome, contentDescription = null, tint = green300, modifier = Modifier.size(10.dp))
                    Spacer(Modifier.width(5.dp))
                    Text("How I got one: ${earnFor(kind)}", color = green300, style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp))
                }
            }

            // a few little trait labels in one row
            Row(
                Modifier.padding(top = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // One outlined chip per trait. An empty list leaves a zero-height row, but its 14
                // dp top padding still shows.
                traits(kind).forEach { t ->
                    Surface(shape = RoundedCornerShape(999.dp), color = Color.White, border = BorderStroke(1.dp, hairline)) {
                        Text(t, modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp), color = stoneInk, style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp, fontWeight = FontWeight.SemiBold))
                    }
                }
            }
        }
    }
}
