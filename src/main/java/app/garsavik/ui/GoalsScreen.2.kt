package app.garsavik.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garsavik.ui.components.Eyebrow
import app.garsavik.ui.components.StrongEaseOut
import app.garsavik.ui.theme.Faint
import app.garsavik.ui.theme.Green900
import app.garsavik.ui.theme.Ink
import app.garsavik.ui.theme.Muted
import app.garsavik.ui.theme.Stone
import app.garsavik.ui.theme.nunitoFamily

// ── Goals screen ─────────────────────────────────────────────────────────────

@Composable
private fun SpaceHeader(found: Int, total: Int, animationsEnabled: Boolean) {
    // With motion off the bar starts at the real fraction; with motion on it starts at zero and
    // sweeps to the real fraction.
    val fraction = if (total > 0) found.toFloat() / total.toFloat() else 0f
    // remember has no keys, so this start value is read only once; later changes arrive through
    // the effect below. A total of zero yields fraction 0 instead of dividing by zero.
    val animate = remember { Animatable(if (animationsEnabled) 0f else fraction) }
    // Restarts whenever fraction or the motion setting changes, cancelling any sweep in flight;
    // animateTo then continues from the bar's current value rather than from zero.
    LaunchedEffect(fraction, animationsEnabled) {
        if (animationsEnabled) {
            // 1000 ms sweep; waits 300 ms first when the bar is still empty.
            animate.animateTo(
                fraction,
                tween(durationMillis = 1000, delayMillis = if (animate.value == 0f) 300 else 0, easing = StrongEaseOut),
            )
        } else {
            // Without this snap, turning motion off mid-sweep or changing the count while motion
            // is off would leave the bar at a stale width.
            animate.snapTo(fraction)
        }
    }
    Column(modifier = Modifier.padding(start = 22.dp, top = 24.dp, end = 22.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f)) {
                Eyebrow("空间")
                Text(
                    text = "你的小怪们。",
                    // Nunito ExtraBold heading.
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.ExtraBold, fontFamily = nunitoFamily),
                    color = Ink,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
            // "found" and "/total" share one Row and one tabular style so they sit on a single
            // baseline; emphasis comes from colour alone.
            Column(horizontalAlignment = Alignment.End) {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        "$found",
                        style = MaterialTheme.typography.headlineSmall
                            .copy(fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                            .merge(tabularStyle),
                        color = Ink,
                    )
                    Text(
                        "/$total",
                        style = MaterialTheme.typography.headlineSmall
                            .copy(fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                            .merge(tabularStyle),
                        color = Faint,
                    )
                }
                Text(
                    "已收集",
                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp, letterSpacing = 1.2.sp),
                    color = Muted,
                    modifier = Modifier.padding(top = 1.dp),
                )
            }
        }
        // The fill scales from the left edge through graphicsLayer, so the rail is not relaid
        // out while it animates.
        Box(
            modifier = Modifier
                .padding(top = 14.dp)
                .fillMaxWidth()
                .height(8.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(Stone),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // Read inside the layer block, so each animation frame only redraws. For 3
                        // of 4 found, scaleX is 0.75 and the fill covers the left three quarters
                        // of the rail; found above total gives a scale over 1, which the rail's
                        // clip cuts off.
                        scaleX = animate.value
                        // Pivot on the left edge, vertically centred, so the fill grows rightwards
                        // instead of from the middle.
                        transformOrigin = TransformOrigin(0f, 0.5f)
                    }
                    .background(Green900, RoundedCornerShape(4.dp)),
            )
        }
    }
}

/**
 * Movement spend/save edit sheet — one global allowance, move between the two sides.
 *
 * Converges to modeThreeEditPane: split-bar faces the travel clock, editable team,
 * pinned Section footer. The sticky footer (健身储蓄/旅游储蓄 helper lines via [legend] +
 * the season anchor) is below the scroll, never floating on the keypad. Dual-surface: the 开赛 preview
 * previews 起点/终点 (+ optional 奖金池); the token surface previews 旅游发令枪/起点/终点
 * and never sneaks a 奖金池 — rules come from the canonical [RuleDelta] grammar.
 */
@Composable
private fun SpaceDeployLine(
    @Suppress("UNUSED_PARAMETER") spaceKey: SpaceKey,
    goal: Goal?,
    avgSaved: Int,
    elapsedWeeks: Int,
    currentRefSavePerWeek: Int,
    total: Int,
    spaceId: Int,
    onBump: (Int) -> Unit,
    onSplit: (newRefKesMinor: Int, goal: Goal) -> Unit,
    canSave: Boolean,
    showDivider: Boolean = true,
    animationsEnabled: Boolean = true,
    motionFactor: () -> Float = { 1f },
    launchStaged: Boolean = false,
) {
    // Without a goal there is nothing to preview, so the line composes nothing.
    if (goal == null) return
    // The confirmed goal takes its weekly spend and save from this preview's startMinor and
    // endMinor; the typed amount feeds only the adaptation delta and onSplit. On confirm the prize
    // pool is replaced only for a Won goal, a null bank keeps the old learnRate, and
    // debtAdvanceWeeks is cleared only when the adaptation awards a rate.
    val preview = previewAllowanceSplit(
        candidateRefKesMinor = currentRefSavePerWeek,
        savePerWeekMinor = goal.savePerWeekMinor,
        spentPerWeekMinor = goal.spentPerWeekMinor,
        travelNeededMinor = goal.travelNeededMinor,
        totalMinor = total,
    )

    // Computed on each composition from the current average and elapsed weeks.
    val eta = goal.projectedWeeks(avgSaved, elapsedWeeks)

    // Shared deploy flow: the hero card's 调配 and every space's 调配 each own independent
    // ₸ text-field state yet stay identical.
    DeployAllowanceFlow(
        preview = preview,
        currentRefKesMinor = currentRefSavePerWeek,
        eta = eta,
        goal = goal,
        onBankGoal = if (spaceId == 2) {
            { goal.learnRate }
        } else {
            // Only space 2 supplies the goal's learnRate; every other space passes the
            // projectedWeeksBanks reference.
            Goal::projectedWeeksBanks
        },
        dualSurface = false,
        onConfirm = { namedKesUserText, _, committedSurface, pool, _, bank, _ ->
            val namedMinor = namedKesUserText.toMinor()
            val adaptation = Goal.adaptationDelta(namedMinor, committedSurface, preview.leftover)
            val nextGoal = goal.copy(
                spendPerWeekMinor = preview.startMinor,
                savePerWeekMinor = preview.endMinor,
                travelNeededMinor = goal.travelNeededMinor + adaptation.goalNeedDelta,
                remainingRateUnitsPerWeek = adaptation.remainingRateUnits,
                prizePoolMinor = if (goal.state == GoalState.Won) pool else goal.prizePoolMinor,
                learnRate = bank ?: goal.learnRate,
                startWeekKey = 0,
                debtAdvanceWeeks = if (adaptation.rateAwarded) 0 else goal.debtAdvanceWeeks,
                debtReliefApplied = false,
            )
            onSplit(namedMinor, nextGoal)
        },
        canSave = canSave,
        showDivider = showDivider,
        animationsEnabled = animationsEnabled,
        motionFactor = motionFactor,
        launchStaged = launchStaged,
    )
}
