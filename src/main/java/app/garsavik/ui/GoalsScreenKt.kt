package app.garsavik.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.garsavik.AppContainer
import app.garsavik.DailyBudget
import app.garsavik.R
import app.garsavik.data.GoalEntity
import app.garsavik.data.toEngine
import app.garsavik.engine.AmortizableOutflow
import app.garsavik.engine.FinancialEngine
import app.garsavik.engine.GuyKind
import app.garsavik.ui.components.Dex8Bit
import app.garsavik.ui.components.GuyDexRegistry
import app.garsavik.ui.components.LeafBurstOverlay
import app.garsavik.ui.components.LeafBurstState
import app.garsavik.ui.components.PopIn
import app.garsavik.ui.components.dexSeries
import app.garsavik.ui.components.materialLoreRes
import app.garsavik.ui.components.neverScaleDown
import app.garsavik.ui.components.rememberAnimationsEnabled
import app.garsavik.ui.components.rememberLeafBurstState
import app.garsavik.ui.components.rememberToday
import app.garsavik.ui.components.stamp
import app.garsavik.ui.components.suffixLevelName
import app.garsavik.ui.components.zoneForStage
import app.garsavik.ui.components.zoneFrameAsset
import app.garsavik.ui.theme.Ink
import app.garsavik.ui.theme.InkBlack
import app.garsavik.ui.theme.MutedInk
import app.garsavik.ui.theme.PixelText
import app.garsavik.ui.theme.WarmIvory
import app.garsavik.ui.theme.moneyColors
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Single d and M print without zero padding, so day 5 of month 3 prints as 5/3.
 */
private val paceFmt = DateTimeFormatter.ofPattern("M月d日", Locale.US)
private val paceFmtYear = DateTimeFormatter.ofPattern("yyyy年M月d日", Locale.US)
private val deadlineFmt = DateTimeFormatter.ofPattern("d/M/yyyy", Locale.US)
internal val deadlinePillFmt = DateTimeFormatter.ofPattern("d/M", Locale.US)

/** Keeps only the alpha channel: every pixel turns black. */
private val SilhouetteMatrix = ColorMatrix(
    floatArrayOf(
        0f, 0f, 0f, 0f, 0f,
        0f, 0f, 0f, 0f, 0f,
        0f, 0f, 0f, 0f, 0f,
        0f, 0f, 0f, 1f, 0f,
    ),
)
/**
 * Saturation 0.55 keeps 55% of the colour: 0 would be full greyscale and 1 unchanged.
 */
private val WiltMatrix = ColorMatrix().apply { setToSaturation(0.55f) }
/**
 * Checked in ascending order, so the last item of a filtered result is the highest threshold
 * reached.
 */
private val milestonePercents = listOf(25, 50, 75, 100)

@Composable
fun GoalsScreen(container: AppContainer) {
    val scope = rememberCoroutineScope()
    val goalDao = container.database.goalDao()
    val goals by goalDao.observeAll().collectAsStateWithLifecycle(emptyList())
    val guys by container.database.guyDao().observeAll().collectAsStateWithLifecycle(emptyList())
    // Only opened Guys count, grouped by kind. found is the number of distinct kinds seen, not the
    // number of Guys.
    val counts = remember(guys) { guys.filter { it.opened }.groupingBy { it.kind }.eachCount() }
    val found = counts.size
    val total = dexSeries.size

    val txDao = container.database.transactionDao()
    val netFlow by txDao.observeNetFlow().collectAsStateWithLifecycle(0.0)
    val outflows by txDao.observeOutflowsSince(0L).collectAsStateWithLifecycle(emptyList())
    val bills by container.database.billDao().observeActive().collectAsStateWithLifecycle(emptyList())
    val incomes by container.database.incomeDao().observeActive().collectAsStateWithLifecycle(emptyList())

    val initialTng = container.settings.getFloat("initial_tng", 0f).toDouble()
    val initialMaybank = container.settings.getFloat("initial_maybank", 0f).toDouble()
    // With no stored value, the safety buffer is 500.
    val buffer = container.settings.getFloat("safety_buffer", 500f).toDouble()
    // balance is the two starting balances plus the net of every transaction. Until the flow first
    // emits, netFlow is 0.0.
    val balance = initialTng + initialMaybank + netFlow
    val engineGoals = goals.map { it.toEngine() }
    val allocatable = FinancialEngine.allocatable(balance, buffer, engineGoals)

    val zone = ZoneId.systemDefault()
    val today by rememberToday()
    // Recomputed only when outflows change. Each timestamp is bucketed into a local date in the
    // device's zone.
    val spendByDay = remember(outflows) {
        FinancialEngine.amortizedSpendByDay(
            outflows.map {
                AmortizableOutflow(
                    it.amount,
                    it.coverageDays,
                    Instant.ofEpochMilli(it.timestamp).atZone(zone).toLocalDate(),
                )
            },
        )
    }
    // This may be null. When it is, the wilt check below is false.
    val perDay = DailyBudget.effectivePerDay(
        container,
        balance,
        bills.map { it.toEngine() },
        today,
        incomes.map { it.toEngine() },
        buffer,
    )
    // A day with no recorded spend counts as 0, so it can never wilt the Guys. The 0.005 margin
    // below means spend must beat the budget by more than half a sen, so rounding noise does not
    // wilt them.
    val yesterdaySpend = spendByDay[today.minusDays(1)] ?: 0.0
    // The Guys wilt when yesterday's spend went over the daily budget.
    val wilted = perDay != null && yesterdaySpend > perDay + 0.005

    var showAdd by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<GoalEntity?>(null) }
    var celebrating by remember { mutableStateOf<GoalEntity?>(null) }
    var detailKind by remember { mutableStateOf<GuyKind?>(null) }
    var depositGoal by remember { mutableStateOf<GoalEntity?>(null) }
    var toast by remember { mutableStateOf<String?>(null) }
    val animationsEnabled = rememberAnimationsEnabled()
    val depositBurst = rememberLeafBurstState(animationsEnabled)
    // Milestones already announced, persisted as a comma-separated list.
    var shownMilestones by remember {
        // Entries are "goalId:percent" keys. Blank pieces left by split are dropped, so a stored
        // value with no entries gives an empty set rather than one blank key.
        mutableStateOf(
            (container.settings.getString("goal_milestones_shown", "") ?: "")
                .split(",")
                .filter { !it.isBlank() }
                .toSet(),
        )
    }

    // A goal can cross several thresholds in one change, and every one is recorded, so none is
    // announced later. Example: target 1000 with saved going from 200 to 800 records 25, 50 and 75
    // and toasts only "name · 75%", the highest. Reaching 100 shows the celebration instead of a
    // toast. Lowering saved later never clears a recorded key, so crossing the same threshold
    // again stays silent.
    fun announceMilestones(goal: GoalEntity) {
        val fresh = milestonePercents.filter { pct ->
            goal.saved >= goal.target * pct / 100.0 && "${goal.id}:$pct" !in shownMilestones
        }
        if (fresh.isNotEmpty()) {
            shownMilestones = shownMilestones + fresh.map { "${goal.id}:$it" }
            // apply() writes in the background. The in-memory set is already updated above, so the
            // same recomposition sees it.
            container.settings.edit()
                .putString("goal_milestones_shown", shownMilestones.joinToString(","))
                .apply()
            if (100 in fresh) celebrating = goal else toast = "${goal.name} · ${fresh.last()}%"
        }
    }

    // Keyed on the message, so a new toast restarts the 2.6 s timer. Setting the same text again
    // compares equal and does not restart it.
    LaunchedEffect(toast) {
        if (toast != null) {
            delay(2600)
            toast = null
        }
    }

    Box(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxSize()) {
            item(key = "header") {
                GoalsHeader(animationsEnabled, found, total)
            }
            item(key = "wallHeader") {
                WallHeader(animationsEnabled)
            }
            item(key = "wall") {
                GuyWall(animationsEnabled, counts, found, total, wilted, onGuyClick = { detailKind = it })
            }
            item(key = "goalsHeader") {
                GoalsSectionHeader(animationsEnabled, onAdd = { showAdd = true })
            }
            if (goals.isEmpty()) {
                item(key = "emptyGoals") {
                    EmptyGoals(animationsEnabled, onAdd = { showAdd = true })
                }
            }
            // Goal ids are used as item keys, so they must be unique within the list. LazyColumn
            // rejects duplicate keys.
            items(goals, key = { it.id }) { goal ->
                GoalCard(
                    goal = goal,
                    balance = balance,
                    buffer = buffer,
                    engineGoals = engineGoals,
                    animationsEnabled = animationsEnabled,
                    onEdit = { editing = goal },
                    onDeposit = { depositGoal = goal },
                )
            }
            item { Spacer(Modifier.height(24.dp)) }
        }
        // Children draw in order, so the leaf burst sits above the list, the toast above that, and
        // the celebration on top.
        LeafBurstOverlay(depositBurst, Modifier.fillMaxSize())

        toast?.let { message ->
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 28.dp),
            ) {
                PopIn(0, animationsEnabled) {
                    Surface(
                        shape = RoundedCornerShape(999.dp),
                        color = Ink.copy(alpha = 0.92f),
                    ) {
                        Text(
                            message,
                            color = WarmIvory,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
                        )
                    }
                }
            }
        }

        celebrating?.let { goal ->
            GoalCelebrationOverlay(goal.name, animationsEnabled, onDone = { celebrating = null })
        }
    }

    if (showAdd) {
        GoalDialog(
            null,
            allocatable,
            { showAdd = false },
            { name, target, saved, monthly, deadline ->
                scope.launch {
                    goalDao.insert(
                        GoalEntity(
                            name = name,
                            target = target,
                            saved = saved,
                            monthly = monthly,
                            deadline = deadline,
                        ),
                    )
                }
                // The dialog closes straight away without waiting for the insert to finish.
                showAdd = false
            },
        )
    }

    detailKind?.let { kind ->
        GuyDetailSheet(kind, wilted, animationsEnabled, onDismiss = { detailKind = null })
    }

    // The cap is worked out from the current balance and buffer. The deposit adds to the goal as
    // it was when the sheet opened.
    depositGoal?.let { goal ->
        DepositSheet(
            goal.name,
            FinancialEngine.maxDeposit(goal.toEngine(), balance, buffer, engineGoals),
            onDismiss = { depositGoal = null },
            onDeposit = { amount ->
                val updated = goal.copy(saved = goal.saved + amount)
                scope.launch { goalDao.update(updated) }
                depositBurst.trigger()
                depositGoal = null
                announceMilestones(updated)
            },
        )
    }

    editing?.let { goal ->
        GoalDialog(
            goal,
            allocatable,
            { editing = null },
            { name, target, saved, monthly, deadline ->
                val updated = goal.copy(
                    name = name,
                    target = target,
                    saved = saved,
                    monthly = monthly,
                    deadline = deadline,
                )
                scope.launch { goalDao.update(updated) }
                editing = null
                // Milestones are checked on the locally built copy, so the announcement does not
                // wait for the database write to come back through the flow.
                announceMilestones(updated)
            },
            {
                // The milestone keys recorded for this goal stay in settings after the goal is
                // deleted.
                scope.launch { goalDao.delete(goal) }
                editing = null
            },
        )
    }
}

/** Deposit sheet: how much to move into a goal, capped at what can be spared. */
@Composable
fun DepositSheet(
    goalName: String,
    maxDeposit: Double,
    onDismiss: () -> Unit,
    onDeposit: (Double) -> Unit,
    modifier: Modifier = Modifier,
) {
    var input by remember { mutableStateOf("") }
    val amount = parseRinggit(input)
    // Text that does not parse gives null, which never counts as over the cap.
    val overCap = amount != null && amount > maxDeposit

    app.garsavik.ui.components.MoneyBottomSheet(onDismiss = onDismiss, modifier = modifier) {
        Text(stringResource(R.string.goal_deposit_title), style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(4.dp))
        Text(goalName, color = MutedInk, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        Text(
            stringResource(R.string.goal_deposit_capacity, ringgit(maxDeposit)),
            color = MutedInk,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(14.dp))
        OutlinedTextField(
            value = input,
            onValueChange = { input = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.amount_label)) },
            prefix = { Text(stringResource(R.string.input_currency_prefix)) },
            isError = overCap,
            supportingText = if (overCap) {
                { Text(stringResource(R.string.goal_deposit_exceeds)) }
            } else {
                null
            },
            singleLine = true,
            shape = RoundedCornerShape(18.dp),
        )
        Spacer(Modifier.height(14.dp))
        // A deposit must be positive and no more than the cap. An amount exactly equal to the cap
        // is accepted.
        Button(
            enabled = amount != null && amount > 0 && !overCap,
            onClick = { amount?.let(onDeposit) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Ink, contentColor = WarmIvory),
        ) { Text(stringResource(R.string.goal_deposit_confirm)) }
        TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.action_cancel))
        }
    }
}

/** Gold "goal reached!" bloom: falling leaves and the title stamping in. */
@Composable
fun GoalCelebrationOverlay(
    goalName: String,
    animationsEnabled: Boolean,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val gold = MaterialTheme.moneyColors.badgeGolden
    var leafBurst by remember { mutableStateOf<LeafBurstState?>(null) }

    // This runs once each time the overlay enters. A tap that calls onDone first removes the
    // overlay, which cancels this effect, so the timed onDone is then skipped.
    LaunchedEffect(Unit) {
        leafBurst = LeafBurstState(
            intensity = app.garsavik.ui.components.CELEBRATE_HEESEN,
            accent = gold,
            reduceMotion = !animationsEnabled,
        )
        delay(3400)
        onDone()
    }

    // The scrim takes every tap and shows no ripple. Tapping anywhere dismisses, and taps never
    // reach the list underneath.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(InkBlack.copy(alpha = 0.62f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) { onDone() },
        contentAlignment = Alignment.Center,
    ) {
        // The burst shows even with reduced motion; the state is told to tone it down.
        leafBurst?.let { LeafBurstOverlay(it, Modifier.fillMaxSize()) }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "🌱",
                fontSize = 88.sp,
                modifier = if (animationsEnabled) {
                    // The stamp index staggers entry: the sprout lands first and the title follows
                    // as index 1.
                    Modifier
                        .stamp(index = 0, enabled = true)
                        .neverScaleDown()
                } else {
                    Modifier
                },
            )
            Spacer(Modifier.height(10.dp))
            Text(
                stringResource(R.string.goal_celebration_title),
                color = gold,
                style = PixelText(20f),
                textAlign = TextAlign.Center,
                modifier = if (animationsEnabled) Modifier.stamp(index = 1, enabled = true) else Modifier,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                stringResource(R.string.goal_celebration_sub, goalName),
                color = WarmIvory,
                style = MaterialTheme.typography.titleSmall,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 24.dp),
            )
        }
    }
}

/** Detail sheet for one Guy; drawn in greyscale while wilted. */
@Composable
fun GuyDetailSheet(
    kind: GuyKind,
    wilted: Boolean,
    animationsEnabled: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val series = remember(kind) { dexSeries.firstOrNull { it.guys.any { g -> g.kind == kind } } }
    // Precondition: kind must belong to one of the dexSeries, or the !! throws. stageNumber is
    // 1-based: the first Guy in a series is stage 1.
    val stageNumber = series!!.guys.indexOfFirst { it.kind == kind } + 1
    val stage = remember(kind) { GuyDexRegistry.stage(kind) }
    val waterLabel = stringResource(
        when (zoneForStage(series.seriesId, stageNumber)) {
            app.garsavik.engine.Watershed.CLEAN_CREEK -> R.string.dex_data_water
            app.garsavik.engine.Watershed.CONGESTED_INLET -> R.string.dex_data_inlet
            app.garsavik.engine.Watershed.MUSHUT -> R.string.dex_data_mushut
        },
    )
    val evoPrereq = stage.evoRequirement?.prereq

    app.garsavik.ui.components.MoneyBottomSheet(onDismiss = onDismiss, modifier = modifier) {
        // The portrait sits on a square of fine graph paper.
        Box(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .size(108.dp),
            contentAlignment = Alignment.Center,
        ) {
            GraphPaper(modifier = Modifier.matchParentSize().clip(RoundedCornerShape(8.dp)))
            Dex8Bit(
                assetPath = zoneFrameAsset(zoneForStage(series.seriesId, stageNumber), stage.evoStage),
                contentDescription = null,
                size = 76.dp,
                saturation = if (wilted) 0f else 1f,
                modifier = if (animationsEnabled) {
                    Modifier.stamp(index = 0, enabled = true).neverScaleDown()
                } else {
                    Modifier
                },
            )
        }
        Spacer(Modifier.height(10.dp))
        Text(
            stage.name,
            style = MaterialTheme.typography.headlineSmall,
            color = if (wilted) MutedInk else Ink,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Text(
            stringResource(R.string.dex_detail_evostage, stageNumber, series.guys.size),
            style = MaterialTheme.typography.labelMedium,
            color = MutedInk,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(14.dp))
        Text(
            stringResource(R.string.dex_detail_hat, stringResource(stage.hatNameRes)),
            style = MaterialTheme.typography.labelLarge,
            color = Ink,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            stringResource(R.string.dex_detail_moment, stringResource(stage.wonByRes)),
            style = MaterialTheme.typography.bodySmall,
            color = MutedInk,
            fontStyle = FontStyle.Italic,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            stringResource(R.string.dex_detail_data, waterLabel),
            style = MaterialTheme.typography.labelSmall,
            color = MutedInk,
        )
        if (evoPrereq != null) {
            Spacer(Modifier.height(4.dp))
            Text(
                stringResource(
                    R.string.dex_detail_path_body,
                    stringResource(context.materialLoreRes(evoPrereq.material)),
                    suffixLevelName(evoPrereq.suffix),
                ),
                style = MaterialTheme.typography.labelSmall,
                color = MutedInk,
                fontStyle = FontStyle.Italic,
            )
        }
    }
}

/** Fine 12-dp graph paper. */
@Composable
private fun GraphPaper(modifier: Modifier = Modifier) {
    val line = MaterialTheme.moneyColors.heartPearl.copy(alpha = 0.5f)
    Canvas(modifier) {
        // Lines fall at 0, 12, 24 … dp up to the edge. In the 108-dp portrait box that gives nine
        // cells per side.
        val step = 12.dp.toPx()
        var x = 0f
        while (x <= size.width) {
            // strokeWidth is in pixels, so the lines stay one pixel thick at any screen density.
            drawLine(line, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1f)
            x += step
        }
        var y = 0f
        while (y <= size.height) {
            drawLine(line, Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
            y += step
        }
    }
}
