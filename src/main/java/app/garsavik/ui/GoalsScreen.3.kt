package app.garsavik.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garsavik.engine.GuyKind
import app.garsavik.ui.components.GuyImage
import app.garsavik.ui.components.cnName
import app.garsavik.ui.components.discColor
import app.garsavik.ui.components.displayName
import app.garsavik.ui.components.rarityLabel
import app.garsavik.ui.components.rarityTextColor
import app.garsavik.ui.components.tapHaptic
import app.garsavik.ui.theme.ground
import app.garsavik.ui.theme.hairline
import app.garsavik.ui.theme.ink
import app.garsavik.ui.theme.muted
import kotlinx.coroutines.launch

/**
 * Scales red, green and blue to 72% and leaves alpha alone, so wilted guys look dimmer without
 * fading; a channel of 200 becomes 144.
 */
private val WiltMatrix = ColorMatrix().apply { setToScale(0.72f, 0.72f, 0.72f, 1f) }

/** One guy's collection cell: image disc, count badge, name and rarity; locked guys show as a silhouette. */
@Composable
private fun DexCell(
    kind: GuyKind,
    count: Int,
    wilted: Boolean,
    animationsEnabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Any count of zero or below counts as locked.
    val unlocked = count > 0
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Remembered so the shake offset survives recomposition; its value is in dp.
    val shakeX = remember { Animatable(0f) }
    // The shake offset is read inside graphicsLayer, so it is applied at draw time without
    // recomposing the cell.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(ground)
            .graphicsLayer { translationX = shakeX.value.dp.toPx() }
            .tapHaptic()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) {
                if (unlocked) {
                    onClick()
                } else {
                    // Locked cell: haptic feedback and a shake instead of opening.
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    // With animations off, a locked tap still gives the haptic but no shake.
                    if (animationsEnabled) scope.launch { shakeAnimation(shakeX) }
                }
            }
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            Box(
                Modifier.size(68.dp).clip(CircleShape).background(discColor(kind)),
                contentAlignment = Alignment.Center,
            ) {
                GuyImage(kind,
                    Modifier.size(58.dp).graphicsLayer {
                        // Locked art is both faded to 18% and tinted by the silhouette filter.
                        alpha = if (unlocked) 1f else 0.18f
                        // Wilting applies only to unlocked guys. It squashes the image to 93%
                        // height from the bottom edge so it sags in place; 58dp becomes about
                        // 54dp.
                        if (unlocked && wilted) {
                            scaleY = 0.93f
                            transformOrigin = TransformOrigin(0.5f, 1f)
                        }
                    },
                    if (unlocked) displayName(kind) else "未解锁",
                    if (!unlocked) ColorFilter.colorMatrix(SilhouetteMatrix)
                    else if (wilted) ColorFilter.colorMatrix(WiltMatrix) else null)
            }
            // The badge shows only for duplicates; a single copy shows none.
            if (count > 1) {
                Surface(modifier = Modifier.align(Alignment.TopEnd), shape = RoundedCornerShape(999.dp), color = Color.White, border = BorderStroke(1.dp, hairline)) {
                    Text("×$count", Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp, fontWeight = FontWeight.SemiBold).merge(tabularStyle),
                        color = ink)
                }
            }
        }
        // Locked guys hide their name.
        Text(if (unlocked) cnName(kind) else "???",
            Modifier.padding(top = 7.dp),
            style = MaterialTheme.typography.labelMedium.copy(fontSize = 13.sp, fontWeight = FontWeight.ExtraBold),
            color = if (unlocked) ink else muted)
        // Rarity stays visible even while locked.
        Text(rarityLabel(kind),
            Modifier.padding(top = 2.dp),
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.5.sp, letterSpacing = 0.8.sp),
            color = rarityTextColor(kind))
    }
}
