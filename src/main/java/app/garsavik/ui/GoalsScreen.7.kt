package app.garsavik.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.garsavik.ui.components.ChunkyButton
import app.garsavik.ui.components.LeafBurstOverlay
import app.garsavik.ui.components.PlantMascot
import app.garsavik.ui.components.SoftCard
import app.garsavik.ui.components.celebrationPopSpring
import app.garsavik.ui.components.rememberLeafBurstState
import app.garsavik.ui.components.runLeafBurst
import app.garsavik.ui.theme.green900
import app.garsavik.ui.theme.ink
import app.garsavik.ui.theme.muted
import app.garsavik.ui.theme.nunitoFamily
import kotlinx.coroutines.launch

// Shows the goal celebration overlay: a card that pops in, a leaf burst,
// a congratulation line and a close button.
@Composable
private fun GoalCelebrationOverlay(
    goalName: String,
    animationsEnabled: Boolean,
    onClose: () -> Unit,
) {
    // Leaf-burst emitter, only fired when animations are enabled.
    val burst = rememberLeafBurstState(animationsEnabled)
    // Starting at 1.0 when animations are off shows the card at full size and fully opaque,
    // because the effect below never animates it.
    val cardPop = remember { Animatable(if (animationsEnabled) 0.9f else 1.0f) }
    // Keyed on Unit, this runs once per entry into composition and does not restart if
    // animationsEnabled changes afterwards.
    LaunchedEffect(Unit) {
        if (animationsEnabled) {
            // Launched as a child so the burst runs alongside the card pop instead of waiting for
            // the spring to settle.
            launch { runLeafBurst(burst) }
            cardPop.animateTo(1f, celebrationPopSpring)
        }
    }
    Box(Modifier.fillMaxSize()) {
        // Scrim — blocks touches; Close is the only way out.
        val scrimSource = remember { MutableInteractionSource() }
        // indication = null suppresses the ripple when the scrim is tapped.
        Box(
            Modifier.fillMaxSize()
                .background(ink.copy(alpha = 0.32f))
                .clickable(
                    interactionSource = scrimSource,
                    indication = null,
                    onClick = {},
                )
        )
        // Centered celebration card, popping in.
        SoftCard(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 40.dp)
                .fillMaxWidth()
                .graphicsLayer {
                    scaleX = cardPop.value
                    scaleY = cardPop.value
                    // Maps scale 0.9–1.0 onto alpha 0–1, e.g. 0.95 gives 0.5. Clamping keeps alpha
                    // at 1 if the spring overshoots past 1.
                    alpha = ((cardPop.value - 0.9f) * 10f).coerceIn(0f, 1f)
                },
        ) {
            Column(
                Modifier.fillMaxWidth().padding(28.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                PlantMascot(mood = 4, size = 110.dp)
                Text(
                    "$goalName 达成！",
                    modifier = Modifier.padding(top = 12.dp),
                    style = MaterialTheme.typography.titleLarge.copy(
                        fontFamily = nunitoFamily,
                        fontWeight = FontWeight.ExtraBold,
                    ),
                    color = green900,
                )
                Text(
                    "目标存满了——植物为你开花",
                    modifier = Modifier.padding(top = 6.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = muted,
                )
                ChunkyButton(
                    text = "太好了",
                    onClick = onClose,
                    modifier = Modifier.padding(top = 20.dp).fillMaxWidth(),
                )
            }
        }
        // Placed last so the leaves draw above the card. The anchor is the box centre raised by
        // 60dp.
        LeafBurstOverlay(
            state = burst,
            modifier = Modifier.fillMaxSize(),
            anchor = { Offset(size.width / 2f, size.height / 2f - 60.dp.toPx()) },
        )
    }
}
