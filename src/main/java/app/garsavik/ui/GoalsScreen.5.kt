package app.garsavik.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garsavik.data.GoalEntity
import app.garsavik.data.toEngine
import app.garsavik.engine.FinancialEngine
import app.garsavik.ui.components.ChunkyButton
import app.garsavik.ui.components.LipCard
import app.garsavik.ui.components.goalFillSpring
import app.garsavik.ui.components.pressScale
import app.garsavik.ui.components.rememberCountUp
import app.garsavik.ui.components.rememberToday
import app.garsavik.ui.components.tapHaptic
import app.garsavik.ui.theme.cardLine
import app.garsavik.ui.theme.cardLip
import app.garsavik.ui.theme.danger
import app.garsavik.ui.theme.green100
import app.garsavik.ui.theme.green900
import app.garsavik.ui.theme.ink
import app.garsavik.ui.theme.muted
import java.time.LocalDate

@Composable
private fun GoalCard(goal: GoalEntity, maxDeposit: Double, animationsEnabled: Boolean, onClick: () -> Unit, onDepositClick: () -> Unit) {
    // Shared between pressScale and clickable so the press feedback follows the click.
    val src = remember { MutableInteractionSource() }
    // Pace and delta are derived from today, so they are recomputed whenever this state changes.
    val today by rememberToday()
    val g = goal.toEngine()
    val pace = FinancialEngine.paceDate(g, today)
    val delta = FinancialEngine.daysVsDeadline(g, today)
    // A target of zero or less gives an empty bar instead of dividing by it. Overfilled goals
    // clamp to full, so 1200 of 1000 gives 1.0.
    val frac = if (goal.targetAmount > 0) (goal.savedAmount / goal.targetAmount).coerceIn(0.0, 1.0).toFloat() else 0f
    // Fill animates with a spring, or snaps when animations are off.
    val fracAnim by animateFloatAsState(frac, if (animationsEnabled) goalFillSpring else snap(), label = "goalFill")
    // Only the saved amount counts up. The target is shown as is.
    val saved = rememberCountUp(goal.savedAmount, animationsEnabled)
    // Amount still missing to the next milestone the goal hasn't reached yet.
    val nextMilestone =
        if (goal.targetAmount > 0 && goal.savedAmount < goal.targetAmount - 0.005)
            // The 0.005 margin treats anything within half a cent of a threshold as reached, so
            // rounding can't leave a tiny leftover. With a target of 1000 and a 25 milestone,
            // saved 249.996 counts as reaching 250. The first unreached entry in list order wins.
            milestonePercents.firstOrNull { goal.savedAmount < goal.targetAmount * it / 100.0 - 0.005 }
                ?.let { goal.targetAmount * it / 100.0 - goal.savedAmount }
        else null
    LipCard(
        modifier = Modifier
            .padding(start = 20.dp, top = 14.dp, end = 20.dp)
            .fillMaxWidth()
            .tapHaptic()
            .pressScale(src, animationsEnabled)
            .clickable(interactionSource = src, indication = null, onClick = onClick),
        background = Color.White, lip = cardLip, shadow = 2.5.dp, corner = 22.dp, border = cardLine,
    ) {
        Column(modifier = Modifier.padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(goal.name, color = ink, style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold))
            Row(verticalAlignment = Alignment.Bottom, modifier = Modifier.padding(top = 9.dp)) {
                Text("RM " + formatRmCompact(saved), color = ink, style = MaterialTheme.typography.titleLarge.copy(fontSize = 19.sp, fontWeight = FontWeight.SemiBold).merge(tabularStyle))
                Text("of RM " + formatRmCompact(goal.targetAmount), color = muted, style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.5.sp).merge(tabularStyle), modifier = Modifier.padding(start = 7.dp, bottom = 2.dp))
            }
            // Two-layer progress: light green track + solid green fill.
            Box(modifier = Modifier.padding(top = 12.dp).fillMaxWidth().height(9.dp)) {
                Box(modifier = Modifier.align(Alignment.Center).fillMaxWidth().height(5.dp).background(green900.copy(alpha = 0.14f), RoundedCornerShape(2.5.dp))) {
                    // Fill via graphicsLayer scaleX — no layout re-measure while animating.
                    Box(modifier = Modifier.fillMaxSize().graphicsLayer { scaleX = fracAnim; transformOrigin = TransformOrigin(0f, 0.5f) }.background(green900, RoundedCornerShape(2.5.dp)))
                }
                // Faint tick marks at each milestone percent.
                androidx.compose.foundation.Canvas(modifier = Modifier.fillMaxSize()) {
                    milestonePercents.forEach { p ->
                        val x = size.width * p / 100f - if (p == 100) 1.dp.toPx() else 0f
                        drawLine(cardLine, Offset(x, 0f), Offset(x, size.height), 1.dp.toPx())
                    }
                }
            }
            // Pace text with the deadline badge beside it.
            Row(modifier = Modifier.padding(top = 10.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // When paceDate returns null, the card shows a prompt in place of a date.
                val paceLabel = if (pace != null) "照这个速度 · ${formatPaceDate(pace, today)}" else "设个每月存入"
                Text(paceLabel, color = muted, style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.5.sp), modifier = Modifier.weight(1f))
                if (delta != null && goal.deadline != null) {
                    // The deadline is stored as an epoch-day count.
                    val dl = java.time.LocalDate.ofEpochDay(goal.deadline!!)
                    val shape = RoundedCornerShape(999.dp)
                    // A delta of zero still gets the green badge. Only negative values get the
                    // danger tint.
                    val bg = if (delta >= 0) green100 else danger.copy(alpha = 0.1f)
                    Surface(shape = shape, color = bg) { goalDeadlineContent(dl, delta) }
                }
            }
            // This stays hidden once saved is within half a cent of the target, or when every
            // milestone has been passed.
            if (nextMilestone != null) Text(
                "再存 RM " + formatRmCompact(nextMilestone) + " 解锁下个奖励",
                color = muted,
                style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.5.sp).merge(tabularStyle),
                modifier = Modifier.padding(top = 8.dp),
            )
            ChunkyButton("存钱进目标", onDepositClick, modifier = Modifier.padding(top = 14.dp))
        }
    }
}
