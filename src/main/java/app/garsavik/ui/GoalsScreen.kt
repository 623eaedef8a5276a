/*
 * Builds the goals screen: a collection-progress header, a wall of guy kinds with their opened
 * counts, and a list of savings goals with deposit and edit actions. GoalsScreen collects the DAO
 * flows and computes the balance, the allocatable amount and whether the guys are wilted. It keeps
 * dialog, sheet, toast and celebration state in MutableState holders that it hands down to the
 * private composables and action helpers. Each action launches its DAO write on the screen's scope
 * and closes its dialog at once, then calls onSavedChanged synchronously to decide on a
 * celebration and milestone toasts. Announced milestones are saved in settings, so each one fires
 * at most once per goal.
 */
package app.garsavik.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.garsavik.AppContainer
import app.garsavik.DailyBudget
import app.garsavik.SettingsKeys
import app.garsavik.data.GoalDao
import app.garsavik.data.GoalEntity
import app.garsavik.data.toEngine
import app.garsavik.engine.AmortizableOutflow
import app.garsavik.engine.FinancialEngine
import app.garsavik.engine.GuyKind
import app.garsavik.ui.components.AddCircleButton
import app.garsavik.ui.components.ChunkyButton
import app.garsavik.ui.components.Eyebrow
import app.garsavik.ui.components.FormDialog
import app.garsavik.ui.components.FormTextField
import app.garsavik.ui.components.GuyImage
import app.garsavik.ui.components.LeafBurstOverlay
import app.garsavik.ui.components.LeafBurstState
import app.garsavik.ui.components.LipCard
import app.garsavik.ui.components.PlantMascot
import app.garsavik.ui.components.PopIn
import app.garsavik.ui.components.SectionLabel
import app.garsavik.ui.components.SoftCard
import app.garsavik.ui.components.celebrationPopSpring
import app.garsavik.ui.components.cnName
import app.garsavik.ui.components.dashedBorder
import app.garsavik.ui.components.dexChipColors
import app.garsavik.ui.components.dexSeries
import app.garsavik.ui.components.discColor
import app.garsavik.ui.components.displayName
import app.garsavik.ui.components.enName
import app.garsavik.ui.components.gag
import app.garsavik.ui.components.goalFillSpring
import app.garsavik.ui.components.pressScale
import app.garsavik.ui.components.rarityLabel
import app.garsavik.ui.components.rarityTextColor
import app.garsavik.ui.components.rememberAnimationsEnabled
import app.garsavik.ui.components.rememberCountUp
import app.garsavik.ui.components.rememberLeafBurstState
import app.garsavik.ui.components.rememberToday
import app.garsavik.ui.components.strongEaseOut
import app.garsavik.ui.components.tapHaptic
import app.garsavik.ui.components.traits
import app.garsavik.ui.components.trigger
import app.garsavik.ui.theme.WarmIvory
import app.garsavik.ui.theme.cardLine
import app.garsavik.ui.theme.cardLip
import app.garsavik.ui.theme.danger
import app.garsavik.ui.theme.faint
import app.garsavik.ui.theme.green100
import app.garsavik.ui.theme.green300
import app.garsavik.ui.theme.green900
import app.garsavik.ui.theme.ground
import app.garsavik.ui.theme.hairline
import app.garsavik.ui.theme.ink
import app.garsavik.ui.theme.muted
import app.garsavik.ui.theme.nunitoFamily
import app.garsavik.ui.theme.stone
import app.garsavik.ui.theme.stoneInk
import app.garsavik.ui.theme.stoneLine
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Day and month without leading zeros and without a year. Used only by the deadline pill, where
 * space is tight.
 */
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
 * Drives the tick marks and the "next reward" amount in GoalCard. onSavedChanged keeps its own
 * 25/50/75 list, and a full goal is handled by the celebration instead.
 */
private val milestonePercents = listOf(25, 50, 75, 100)

private val paceFmt = DateTimeFormatter.ofPattern("M月d日", Locale.US)
private val paceFmtYear = DateTimeFormatter.ofPattern("yyyy年M月d日", Locale.US)

/**
 * The year is dropped when the pace date falls in the current year and written out otherwise, so a
 * date in a later year is never mistaken for one this year.
 */
private fun formatPaceDate(d: LocalDate, today: LocalDate): String =
    d.format(if (d.year == today.year) paceFmt else paceFmtYear)

/**
 * 25 and 50 have their own wording. Any other value gets the generic "almost there" line. From
 * onSavedChanged only 75 reaches that branch.
 */
private fun milestoneCopy(name: String, m: Int): String = when (m) {
    25 -> "「$name」存到 25% 了"
    50 -> "「$name」过半了"
    else -> "「$name」存到 $m% 了，快了"
}

/**
 * Each of these setters writes straight into the state holder it is given. Callers pass the holder
 * rather than a value, so the write reaches the composition that reads the holder.
 */
internal fun setShowAdd(showAdd: MutableState<Boolean>, value: Boolean) {
    showAdd.value = value
}

internal fun setEditing(editing: MutableState<GoalEntity?>, value: GoalEntity?) {
    editing.value = value
}

private fun setCelebrating(celebrating: MutableState<GoalEntity?>, value: GoalEntity?) {
    celebrating.value = value
}

internal fun setDetailKind(detailKind: MutableState<GuyKind?>, value: GuyKind?) {
    detailKind.value = value
}

internal fun setDepositGoal(depositGoal: MutableState<GoalEntity?>, value: GoalEntity?) {
    depositGoal.value = value
}

private fun setToast(toast: MutableState<String?>, value: String?) {
    toast.value = value
}

private fun setShownMilestones(shownMilestones: MutableState<Set<String>>, value: Set<String>) {
    shownMilestones.value = value
}

// 进度被更新后，裁决这笔存款是不是“刚好存满”，并提示新跨过的 25/50/75% 里程碑。
internal fun onSavedChanged(
    container: AppContainer,
    celebrating: MutableState<GoalEntity?>,
    shownMilestones: MutableState<Set<String>>,
    toast: MutableState<String?>,
    goal: GoalEntity,
    newSaved: Double,
) {
    // With a zero or negative target every threshold is at or below zero, so any save would count
    // as a crossing. Returning here means such goals get neither a celebration nor toasts.
    if (goal.targetAmount <= 0) return
    // The celebration fires only on the save that moves the amount from below the target to at or
    // above it. Example: target 1000, saved 900, newSaved 1000 celebrates; depositing again into a
    // goal already at 1000 does not. The stored copy carries newSaved so the overlay shows the
    // updated goal.
    if (goal.savedAmount < goal.targetAmount && newSaved >= goal.targetAmount) {
        setCelebrating(celebrating, goal.copy(savedAmount = newSaved))
    }
    // Collects the keys announced by this one call, so settings are written once even when several
    // thresholds are crossed together.
    val newlyShown = mutableSetOf<String>()
    // 100% is left out on purpose here, because reaching the full target is announced by the
    // celebration overlay rather than by a toast.
    listOf(25, 50, 75).forEach { m ->
        val key = "${goal.id}:$m"
        // Both sides are tested, so a threshold counts only when this save crosses it. Example:
        // target 1000, saved 200, newSaved 600 crosses 250 and 500 but not 750. Both keys are
        // recorded, and because each setToast overwrites the last, the 50% line is the one left in
        // the toast.
        if (goal.savedAmount < goal.targetAmount * m / 100.0 &&
            newSaved >= goal.targetAmount * m / 100.0 &&
            key !in shownMilestones.value
        ) {
            // The toast holder keeps a single message, so a later crossing in the same call
            // replaces an earlier one.
            setToast(toast, milestoneCopy(goal.name, m))
            newlyShown.add(key)
        }
    }
    // Settings are written only when something new was announced. The whole set is stored again,
    // comma-joined, in the same form GoalsScreen parses when it starts.
    if (newlyShown.isNotEmpty()) {
        setShownMilestones(shownMilestones, shownMilestones.value + newlyShown)
        container.settings.edit().putString(SettingsKeys.GOAL_MILESTONES_SHOWN, shownMilestones.value.joinToString(",")).apply()
    }
}

/**
 * Raises the goal's saved amount by the deposit, records the day, plays the leaf burst and runs
 * the milestone check.
 */
private fun deposit(
    scope: CoroutineScope,
    goalDao: GoalDao,
    container: AppContainer,
    today: State<LocalDate>,
    depositBurst: LeafBurstState,
    celebrating: MutableState<GoalEntity?>,
    shownMilestones: MutableState<Set<String>>,
    toast: MutableState<String?>,
    goal: GoalEntity,
    amount: Double,
) {
    // The goal update and the care-day upsert share one coroutine, so the upsert runs only after
    // the update returns.
    scope.launch {
        goalDao.update(goal.copy(savedAmount = goal.savedAmount + amount))
        container.careDayDao.upsert(today.value)
    }
    // The burst runs in its own coroutine so the animation does not wait for the database write.
    scope.launch { depositBurst.burst() }
    // Runs synchronously with the goal as it was before the deposit. The crossing test needs the
    // old savedAmount next to the new total, so it must not be given the updated entity.
    onSavedChanged(container, celebrating, shownMilestones, toast, goal, goal.savedAmount + amount)
}

private fun addGoal(
    scope: CoroutineScope,
    goalDao: GoalDao,
    showAdd: MutableState<Boolean>,
    name: String,
    target: Double,
    saved: Double,
    monthly: Double,
    deadline: LocalDate?,
) {
    // The dialog closes without waiting for the insert. The new card appears once the goals flow
    // emits the inserted row.
    scope.launch { createGoal(goalDao, name, target, saved, monthly, deadline) }
    setShowAdd(showAdd, false)
}

/**
 * Deposits into the given goal and then closes the deposit sheet by clearing depositGoal.
 */
private fun depositAndClear(
    goal: GoalEntity,
    scope: CoroutineScope,
    goalDao: GoalDao,
    container: AppContainer,
    today: State<LocalDate>,
    depositBurst: LeafBurstState,
    celebrating: MutableState<GoalEntity?>,
    shownMilestones: MutableState<Set<String>>,
    toast: MutableState<String?>,
    depositGoal: MutableState<GoalEntity?>,
    amount: Double,
) {
    // The sheet is cleared after deposit has launched its work, so closing it does not cancel the
    // write.
    deposit(scope, goalDao, container, today, depositBurst, celebrating, shownMilestones, toast, goal, amount)
    setDepositGoal(depositGoal, null)
}

/**
 * Saves edited goal fields, runs the milestone check against the entered values, and closes the
 * edit dialog.
 */
private fun editAndClear(
    scope: CoroutineScope,
    goal: GoalEntity,
    goalDao: GoalDao,
    container: AppContainer,
    celebrating: MutableState<GoalEntity?>,
    shownMilestones: MutableState<Set<String>>,
    toast: MutableState<String?>,
    editing: MutableState<GoalEntity?>,
    name: String,
    target: Double,
    saved: Double,
    monthly: Double,
    deadline: LocalDate?,
) {
    // The copy passed below replaces only the target, so the crossing test compares the old saved
    // amount with the new saved amount against the new target. Example: old saved 300 of 1000,
    // edited to 500 of 500: that is a 100% crossing and celebrates, and 75% (375) is crossed as
    // well.
    scope.launch { updateGoal(goalDao, goal, name, target, saved, monthly, deadline) }
    // Crossings use the newly entered target and saved amount.
    onSavedChanged(container, celebrating, shownMilestones, toast, goal.copy(targetAmount = target), saved)
    setEditing(editing, null)
}

/**
 * Deletes the goal and closes the edit dialog at once. The card leaves the list when the goals
 * flow emits.
 */
private fun deleteAndClear(
    scope: CoroutineScope,
    goalDao: GoalDao,
    goal: GoalEntity,
    editing: MutableState<GoalEntity?>,
) {
    // The delete is launched on the screen scope, and the dialog state is cleared without waiting
    // for the delete to finish.
    scope.launch { deleteGoal(goalDao, goal) }
    setEditing(editing, null)
}

// The deadline is stored as an epoch day.
private suspend fun createGoal(goalDao: GoalDao, name: String, target: Double, saved: Double, monthly: Double, deadline: LocalDate?) {
    // createdAt is the current wall-clock time in epoch milliseconds. Every other field comes
    // straight from the dialog, and a null deadline stays null.
    goalDao.insert(
        GoalEntity(
            name = name,
            targetAmount = target,
            savedAmount = saved,
            monthlyContribution = monthly,
            createdAt = System.currentTimeMillis(),
            deadline = deadline?.toEpochDay(),
        ),
    )
}

/**
 * Overwrites every editable field of the goal with the dialog's values.
 */
private suspend fun updateGoal(goalDao: GoalDao, goal: GoalEntity, name: String, target: Double, saved: Double, monthly: Double, deadline: LocalDate?) {
    // copy keeps the goal's id and createdAt, so the DAO update addresses the same row.
    goalDao.update(
        goal.copy(
            name = name,
            targetAmount = target,
            savedAmount = saved,
            monthlyContribution = monthly,
            deadline = deadline?.toEpochDay(),
        )
    )
}

/**
 * Removes the given goal entity through the DAO.
 */
private suspend fun deleteGoal(goalDao: GoalDao, goal: GoalEntity) = goalDao.delete(goal)

/**
 * The screen entry point. It collects the DAO flows, computes the balance, the allocatable amount
 * and the wilt state, keeps the screen's UI state, and lays out the list plus any open overlay,
 * dialog or sheet.
 */
@Composable
fun GoalsScreen(container: AppContainer) {
    // Writes launched on this scope are cancelled if the screen leaves composition, as
    // rememberCoroutineScope ties the scope to the composition.
    val scope = rememberCoroutineScope()
    val goalDao = container.database.goalDao()
    // Both lists start empty until the first emission, so the empty-goal card can show briefly
    // before stored goals arrive.
    val goals by goalDao.observeAll().collectAsStateWithLifecycle(emptyList())
    val guys by container.database.guyDao().observeAll().collectAsStateWithLifecycle(emptyList())
    // Only opened guys count. counts maps each kind to how many of it are opened, and it is
    // recomputed only when the guys list changes.
    val counts = remember(guys) { guys.filter { it.opened }.groupingBy { it.kind }.eachCount() }
    // found is the number of distinct kinds with at least one opened guy, not the total number of
    // guys. Example: three opened guys of two kinds give 2.
    val found = counts.size
    val total = dexSeries.size

    val txDao = container.database.transactionDao()
    // Starts at 0.0 until the flow emits, so the balance briefly shows just the initial amounts.
    val netFlow by txDao.observeNetFlow().collectAsStateWithLifecycle(0.0)
    // 0L means outflows since the epoch, which is every outflow regardless of age.
    val outflows by txDao.observeOutflowsSince(0L).collectAsStateWithLifecycle(emptyList())
    val bills by container.database.billDao().observeActive().collectAsStateWithLifecycle(emptyList())
    val incomes by container.database.incomeDao().observeActive().collectAsStateWithLifecycle(emptyList())

    // The two initial balances default to 0 and the safety buffer defaults to 500 when settings
    // hold no value for them.
    val initialTng = container.settings.getFloat(SettingsKeys.INITIAL_TNG, 0f).toDouble()
    val initialMaybank = container.settings.getFloat(SettingsKeys.INITIAL_MAYBANK, 0f).toDouble()
    val buffer = container.settings.getFloat(SettingsKeys.SAFETY_BUFFER, 500f).toDouble()
    // Example: initial amounts 300 and 1200 with a net flow of -150 give a balance of 1350.
    val balance = initialTng + initialMaybank + netFlow
    val engineGoals = goals.map { it.toEngine() }
    // Passed to GoalDialog, which uses it to cap how far the saved amount may be raised in one
    // edit.
    val allocatable = FinancialEngine.allocatable(balance, buffer, engineGoals)

    val zone = ZoneId.systemDefault()
    val todayState = rememberToday()
    val today by todayState
    // Each outflow is converted to a local date in the system zone before it is amortised over its
    // coverage days. The map is recomputed only when the outflows list changes.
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
    // May be null. In that case the budget test cannot run and wilted stays false.
    val perDay = DailyBudget.effectivePerDay(
        container,
        balance,
        bills.map { it.toEngine() },
        today,
        incomes.map { it.toEngine() },
        buffer,
    )
    // A day with no spend reads as 0. The 0.005 tolerance ignores rounding dust: with perDay 40, a
    // spend of 40.004 does not wilt the guys but 40.01 does.
    val yesterdaySpend = spendByDay[today.minusDays(1)] ?: 0.0
    // The Guys wilt when yesterday's spend went over the daily budget.
    val wilted = perDay != null && yesterdaySpend > perDay + 0.005

    // Each holder is non-null or true only while its dialog, sheet, overlay or toast is showing.
    // Clearing it closes that element.
    val showAdd = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<GoalEntity?>(null) }
    val celebrating = remember { mutableStateOf<GoalEntity?>(null) }
    val detailKind = remember { mutableStateOf<GuyKind?>(null) }
    val depositGoal = remember { mutableStateOf<GoalEntity?>(null) }
    val toast = remember { mutableStateOf<String?>(null) }
    val animationsEnabled = rememberAnimationsEnabled()
    // Shared by every deposit on this screen. LeafBurstOverlay below draws the bursts that deposit
    // triggers.
    val depositBurst = rememberLeafBurstState(animationsEnabled)
    // Milestones already announced, persisted as a comma-separated list.
    val shownMilestones = remember {
        // An empty setting splits into one blank entry, which the filter drops, giving an empty
        // set. Blank entries from stray commas are dropped the same way.
        mutableStateOf(
            (container.settings.getString(SettingsKeys.GOAL_MILESTONES_SHOWN, "") ?: "")
                .split(",")
                .filter { !it.isBlank() }
                .toSet(),
        )
    }

    // Keyed on the message, so a new toast restarts the 2600 ms timer. Clearing the toast also
    // restarts the effect, but the null check makes that run end at once.
    LaunchedEffect(toast.value) {
        if (toast.value != null) {
            delay(2600)
            setToast(toast, null)
        }
    }

    // Children draw in order, so the burst is drawn over the list, the toast over the burst, and
    // the celebration overlay over everything.
    Box(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxSize()) {
            // Fixed keys keep the header items stable while goal cards are added or removed below
            // them.
            item(key = "header") {
                SpaceHeader(found, total, animationsEnabled)
            }
            item(key = "wallHeader") {
                WallHeader(animationsEnabled)
            }
            item(key = "wall") {
                // Tapping a cell stores its kind in detailKind, which opens GuyDetailSheet further
                // down.
                DexWallCard(counts, found, total, wilted, animationsEnabled, onKindClick = { setDetailKind(detailKind, it) })
            }
            item(key = "goalsHeader") {
                GoalsSectionHeader(animationsEnabled, onAdd = { setShowAdd(showAdd, true) })
            }
            // The placeholder is shown only while the list is empty, so it disappears as soon as
            // the first goal is emitted.
            if (goals.isEmpty()) {
                item(key = "emptyGoals") {
                    EmptyGoalCard(onClick = { setShowAdd(showAdd, true) })
                }
            }
            // Keyed by goal id, so a card keeps its animation state when goals are inserted or
            // removed.
            items(goals, key = { it.id }) { goal ->
                GoalCard(
                    goal = goal,
                    maxDeposit = FinancialEngine.maxDeposit(goal.toEngine(), balance, buffer, engineGoals),
                    animationsEnabled = animationsEnabled,
                    onClick = { setEditing(editing, goal) },
                    onDepositClick = { setDepositGoal(depositGoal, goal) },
                )
            }
            // A bottom spacer with no key, as the list holds only one such item.
            item { Spacer(Modifier.height(24.dp)) }
        }
        // Drawn above the list and sized to the whole screen so bursts can cover any card.
        LeafBurstOverlay(depositBurst, Modifier.fillMaxSize())

        // The pill sits 28 dp above the bottom edge and shows only while toast holds a message.
        toast.value?.let { message ->
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 28.dp),
            ) {
                PopIn(0, animationsEnabled) {
                    Surface(
                        shape = RoundedCornerShape(999.dp),
                        color = ink.copy(alpha = 0.92f),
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

        // Shown while celebrating holds a goal. Its close button clears that holder.
        celebrating.value?.let { goal ->
            GoalCelebrationOverlay(goal.name, animationsEnabled, onClose = { setCelebrating(celebrating, null) })
        }
    }

    // The add dialog gets no initial goal and no delete callback, so it opens with empty fields
    // and no delete action.
    if (showAdd.value) {
        GoalDialog(
            null,
            allocatable,
            { setShowAdd(showAdd, false) },
            { name, target, saved, monthly, deadline ->
                addGoal(scope, goalDao, showAdd, name, target, saved, monthly, deadline)
            },
        )
    }

    // The sheet shows the guy in the same wilt state as the wall.
    detailKind.value?.let { kind ->
        GuyDetailSheet(kind, wilted, animationsEnabled, onDismiss = { setDetailKind(detailKind, null) })
    }

    // maxDeposit is recomputed on every recomposition from the current balance and goals, so the
    // cap follows balance changes while the sheet is open.
    depositGoal.value?.let { goal ->
        DepositSheet(
            goal.name,
            FinancialEngine.maxDeposit(goal.toEngine(), balance, buffer, engineGoals),
            onDismiss = { setDepositGoal(depositGoal, null) },
            onConfirm = { amount ->
                depositAndClear(goal, scope, goalDao, container, todayState, depositBurst, celebrating, shownMilestones, toast, depositGoal, amount)
            },
        )
    }

    // The edit dialog receives the goal being edited and a delete action. Saving or deleting
    // closes it through editAndClear or deleteAndClear.
    editing.value?.let { goal ->
        GoalDialog(
            goal,
            allocatable,
            { setEditing(editing, null) },
            { name, target, saved, monthly, deadline ->
                // Milestones are checked on the locally built values, so the announcement does not
                // wait for the database write to come back through the flow.
                editAndClear(scope, goal, goalDao, container, celebrating, shownMilestones, toast, editing, name, target, saved, monthly, deadline)
            },
            { deleteAndClear(scope, goalDao, goal, editing) },
        )
    }
}

// ── Goals screen ─────────────────────────────────────────────────────────────

@Composable
private fun SpaceHeader(found: Int, total: Int, animationsEnabled: Boolean) {
    // With motion off the bar starts at the real fraction; with motion on it starts at zero and
    // sweeps to the real fraction.
    val fraction = if (total > 0) found.toFloat() / total else 0f
    // remember has no key, so the starting value is chosen once. Later changes to fraction or to
    // the motion setting go through the effect below.
    val animate = remember { Animatable(if (animationsEnabled) 0f else fraction) }
    // Restarts whenever the fraction or the motion setting changes. Example: found 3 of total 10
    // moves the bar to 0.3.
    LaunchedEffect(fraction, animationsEnabled) {
        if (animationsEnabled) {
            // 1000 ms sweep; waits 300 ms first when the bar is still empty.
            animate.animateTo(
                fraction,
                tween(durationMillis = 1000, delayMillis = if (animate.value == 0f) 300 else 0, easing = strongEaseOut),
            )
        } else {
            // With motion off the bar jumps to the new fraction, which also stops any sweep still
            // running.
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
                    color = ink,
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
                        color = ink,
                    )
                    Text(
                        "/$total",
                        style = MaterialTheme.typography.headlineSmall
                            .copy(fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                            .merge(tabularStyle),
                        color = faint,
                    )
                }
                Text(
                    "已收集",
                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp, letterSpacing = 1.2.sp),
                    color = muted,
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
                .background(stone),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // A value of 0.3 draws the fill at 30% of the rail width, anchored at the
                        // left edge by the transform origin.
                        scaleX = animate.value
                        transformOrigin = TransformOrigin(0f, 0.5f)
                    }
                    .background(green900, RoundedCornerShape(4.dp)),
            )
        }
    }
}

@Composable
private fun WallHeader(animationsEnabled: Boolean) {
    PopIn(1, animationsEnabled) {
        SectionLabel("图鉴", Modifier.padding(top = 22.dp))
    }
}

// The goals section title with the "+" that opens the new-goal dialog.
@Composable
private fun GoalsSectionHeader(animationsEnabled: Boolean, onAdd: () -> Unit) {
    PopIn(2, animationsEnabled) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 22.dp, top = 22.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Eyebrow("目标", Modifier.weight(1f))
            // onAdd is passed in by GoalsScreen and sets showAdd, which opens the new-goal dialog.
            AddCircleButton(onClick = onAdd, contentDescription = "新增目标")
        }
    }
}

@Composable
private fun DexWallCard(
    counts: Map<GuyKind, Int>,
    found: Int,
    total: Int,
    wilted: Boolean,
    animationsEnabled: Boolean,
    onKindClick: (GuyKind) -> Unit,
) {
    // A white card with a bottom lip, holding the series header and the grid of guy cells.
    LipCard(
        modifier = Modifier.padding(start = 20.dp, top = 14.dp, end = 20.dp).fillMaxWidth(),
        color = Color.White,
        lipColor = cardLip,
        lip = 3.dp,
        corner = 22.dp,
        border = cardLine,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 14.dp, top = 14.dp, end = 14.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.Bottom) {
                Text(
                    "SERIES 01",
                    style = MaterialTheme.typography.labelMedium.copy(
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 1.sp,
                        fontSize = 11.sp,
                    ),
                    color = ink,
                )
                Text(
                    "· WEIRD LITTLE GUYS",
                    modifier = Modifier.padding(start = 6.dp, bottom = 1.dp),
                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp),
                    color = muted,
                )
            }
            // Repeats the header's count in the same form, for example 2/10.
            Text(
                "$found/$total",
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.ExtraBold) + tabularStyle,
                color = green900,
            )
        }
        Column(
            modifier = Modifier.padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Rows of three, in dexSeries order. With 10 kinds the rows hold 3, 3, 3 and 1, so the
            // last row gets two Spacers below.
            dexSeries.chunked(3).forEach { rowKinds ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // A kind with no opened guy gets count 0, which DexCell draws as locked.
                    rowKinds.forEach { kind ->
                        DexCell(
                            kind = kind,
                            count = counts[kind] ?: 0,
                            wilted = wilted,
                            animationsEnabled = animationsEnabled,
                            onClick = { onKindClick(kind) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // Pad a short last row so its cells keep the same width.
                    repeat(3 - rowKinds.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

/**
 * Multiplies red, green and blue by 0.72 and leaves alpha alone, darkening an unlocked sprite
 * while the guys are wilted.
 */
private val CellWiltMatrix = ColorMatrix().apply { setToScale(0.72f, 0.72f, 0.72f, 1f) }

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
    // Any count of at least one unlocks the cell.
    val unlocked = count > 0
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Holds the horizontal offset in dp. The graphicsLayer converts it to pixels on each frame, so
    // the shake moves the cell without relaying it out.
    val shakeX = remember { Animatable(0f) }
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
                // Only unlocked cells reach onClick, so the detail sheet never opens for a locked
                // kind.
                if (unlocked) {
                    onClick()
                } else {
                    // Locked cell: haptic feedback and a shake instead of opening.
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    // With motion off a locked tap gives only the haptic buzz.
                    if (animationsEnabled) scope.launch { shakeAnimation(shakeX) }
                }
            }
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            Box(
                Modifier.size(68.dp).clip(CircleShape).background(kind.discColor()),
                contentAlignment = Alignment.Center,
            ) {
                // The content description reads the locked label for locked cells. The colour
                // filter turns a locked sprite into a silhouette, darkens a wilted one, and leaves
                // the rest unfiltered.
                GuyImage(kind,
                    Modifier.size(58.dp).graphicsLayer {
                        // The silhouette is drawn at 18% opacity, so a locked guy shows as a faint
                        // outline.
                        alpha = if (unlocked) 1f else 0.18f
                        // Wilted unlocked guys are squashed to 93% height from the bottom edge, so
                        // they sag in place.
                        if (unlocked && wilted) {
                            scaleY = 0.93f
                            transformOrigin = TransformOrigin(0.5f, 1f)
                        }
                    },
                    if (unlocked) kind.displayName() else "未解锁",
                    if (!unlocked) ColorFilter.colorMatrix(SilhouetteMatrix)
                    else if (wilted) ColorFilter.colorMatrix(CellWiltMatrix) else null)
            }
            // The badge shows only for duplicates, for example "×2". A single copy shows no badge.
            if (count > 1) {
                Surface(modifier = Modifier.align(Alignment.TopEnd), shape = RoundedCornerShape(999.dp), color = Color.White, border = BorderStroke(1.dp, hairline)) {
                    Text("×$count", Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp, fontWeight = FontWeight.SemiBold).merge(tabularStyle),
                        color = ink)
                }
            }
        }
        // Locked cells hide the name.
        Text(if (unlocked) kind.cnName() else "???",
            Modifier.padding(top = 7.dp),
            style = MaterialTheme.typography.labelMedium.copy(fontSize = 13.sp, fontWeight = FontWeight.ExtraBold),
            color = if (unlocked) ink else muted)
        // The rarity label shows whether or not the cell is locked.
        Text(kind.rarityLabel(),
            Modifier.padding(top = 2.dp),
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.5.sp, letterSpacing = 0.8.sp),
            color = kind.rarityTextColor())
    }
}

// A short left-right wobble (in dp) that settles back at rest.
private suspend fun shakeAnimation(shakeX: Animatable<Float, AnimationVector1D>) {
    // Five 50 ms steps, about 250 ms in total, ending at 0. A second tap mid-shake starts a new
    // animateTo, which cancels the one in progress and ends the earlier loop.
    for (x in listOf(-6f, 6f, -4f, 4f, 0f)) shakeX.animateTo(x, tween(durationMillis = 50))
}

/** colour matrix that washes the sprite toward warm stone + flattens its saturation — reads "the poor guy has wilted" */
private val WiltMatrix = ColorMatrix().apply {
    // The saturation is set first and the offset matrix is multiplied in afterwards, so the fixed
    // per-channel additions apply to the desaturated colours.
    setToSaturation(.6f)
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
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GuyDetailSheet(kind: GuyKind, wilted: Boolean, animationsEnabled: Boolean, onDismiss: () -> Unit) {
    // live breathe
    val breathe = rememberInfiniteTransition("guyBreath")
    // The transition runs on every open of the sheet. Its scale is applied only when motion is on.
    val breatheScale by breathe.animateFloat(
        initialValue = 1f,
        targetValue = 1.028f,
        animationSpec = infiniteRepeatable(tween(1600, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "guyBreathScale",
    )

    // The drag handle built here matches SheetDragHandle in size, shape and colour.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = Color.White,
        scrimColor = ink.copy(alpha = 0.32f),
        dragHandle = { Box(Modifier.padding(top = 8.dp).size(36.dp, 4.dp).clip(RoundedCornerShape(999.dp)).background(ink.copy(alpha = 0.32f))) },
    ) {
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
            val (chipBg, chipFg) = kind.rarity.dexChipColors()
            // A pill whose colours come from the kind's rarity, with a star before the rarity
            // label.
            Surface(
                shape = RoundedCornerShape(999.dp),
                color = chipBg,
                modifier = Modifier.padding(top = 10.dp),
            ) {
                Row(Modifier.padding(horizontal = 10.dp, vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.Star, contentDescription = null, tint = chipFg, modifier = Modifier.size(9.dp))
                    Spacer(Modifier.width(4.dp))
                    Text(kind.rarityLabel(), color = chipFg, style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp))
                }
            }

            // the guy, big
            Box(Modifier.padding(top = 20.dp, bottom = 8.dp), contentAlignment = Alignment.Center) {
                // The 126 dp sprite sits on a 150 dp disc in the kind's colour.
                Box(Modifier.size(150.dp).clip(CircleShape).background(kind.discColor()), contentAlignment = Alignment.Center) {
                    GuyImage(
                        kind,
                        Modifier.size(126.dp).graphicsLayer {
                            // The bow and the breath multiply together. Example: at the breath's
                            // peak a wilted guy is drawn at 1.028 × 0.93, about 0.956 of its
                            // height, while an unwilted guy stays at 1.0 or above.
                            val wiltBow = if (wilted) 0.93f else 1f
                            scaleY = (if (animationsEnabled) breatheScale else 1f) * wiltBow
                            transformOrigin = TransformOrigin(0.5f, 1f)
                        },
                        colorFilter = if (wilted) ColorFilter.colorMatrix(WiltMatrix) else null,
                    )
                }
            }

            Text(kind.cnName(), modifier = Modifier.padding(top = 4.dp), color = ink, style = MaterialTheme.typography.titleLarge.copy(fontSize = 19.sp, fontWeight = FontWeight.ExtraBold, fontFamily = nunitoFamily))
            Text(kind.enName(), modifier = Modifier.padding(top = 2.dp), color = muted, style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp))

            // the joke
            Text(
                kind.gag(),
                modifier = Modifier.padding(top = 12.dp, start = 34.dp, end = 34.dp),
                color = stoneInk,
                style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp),
                textAlign = TextAlign.Center,
            )

            // how you got it
            Surface(shape = RoundedCornerShape(12.dp), color = green100, modifier = Modifier.padding(top = 16.dp)) {
                Row(Modifier.padding(horizontal = 10.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.AutoAwesome, contentDescription = null, tint = green300, modifier = Modifier.size(10.dp))
                    Spacer(Modifier.width(5.dp))
                    Text("How I got one: ${kind.trigger()}", color = green300, style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp))
                }
            }

            // a few little trait labels in one row
            Row(
                Modifier.padding(top = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // One outlined pill per trait, all on a single row.
                kind.traits().forEach { t ->
                    Surface(shape = RoundedCornerShape(999.dp), color = Color.White, border = BorderStroke(1.dp, hairline)) {
                        Text(t, modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp), color = stoneInk, style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp, fontWeight = FontWeight.SemiBold))
                    }
                }
            }
        }
    }
}

@Composable
private fun SheetDragHandle() {
    // Used as the drag handle of the deposit sheet.
    Box(Modifier.padding(top = 8.dp).size(36.dp, 4.dp).clip(RoundedCornerShape(999.dp)).background(ink.copy(alpha = 0.32f)))
}

// Dashed placeholder card shown when no goal exists yet; tapping it starts goal creation.
@Composable
private fun EmptyGoalCard(onClick: () -> Unit) {
    // Passed to clickable with no indication, so taps give no ripple. tapHaptic supplies the tap
    // feedback.
    val source = remember { MutableInteractionSource() }
    Column(
        Modifier
            .padding(start = 20.dp, top = 14.dp, end = 20.dp)
            .fillMaxWidth()
            .dashedBorder(stoneLine, 22.dp)
            .clip(RoundedCornerShape(22.dp))
            .tapHaptic()
            .clickable(interactionSource = source, indication = null, onClick = onClick)
            .padding(vertical = 26.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "定下第一个目标",
            style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold),
            color = faint,
        )
        Text(
            "Goal 是图鉴的能量来源",
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.5.sp),
            color = faint,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/**
 * One goal's card: name, saved versus target, milestone progress bar, pace line, optional deadline
 * pill, next-reward hint and deposit button.
 */
@Composable
private fun GoalCard(goal: GoalEntity, maxDeposit: Double, animationsEnabled: Boolean, onClick: () -> Unit, onDepositClick: () -> Unit) {
    // Shared between pressScale and clickable so the press feedback follows the click.
    val src = remember { MutableInteractionSource() }
    // Reading today here recomputes the pace and deadline delta when the date changes.
    val today by rememberToday()
    val g = goal.toEngine()
    // Either result may be null. A null pace changes the line below to a prompt to set a monthly
    // amount, and a null delta hides the deadline pill.
    val pace = FinancialEngine.paceDate(g, today)
    val delta = FinancialEngine.daysVsDeadline(g, today)
    // Clamped to 0..1, so an overshoot such as 1200 of 1000 still draws a full bar. A zero target
    // draws an empty bar.
    val frac = if (goal.targetAmount > 0) (goal.savedAmount / goal.targetAmount).coerceIn(0.0, 1.0).toFloat() else 0f
    // Fill animates with a spring, or snaps when animations are off.
    val fracAnim by animateFloatAsState(frac, if (animationsEnabled) goalFillSpring else snap(), label = "goalFill")
    // The displayed amount counts up toward the saved total, while the target beside it is shown
    // as is.
    val saved = rememberCountUp(goal.savedAmount, animationsEnabled)
    // Amount still missing to the next milestone the goal hasn't reached yet.
    val nextMilestone =
        if (goal.targetAmount > 0 && goal.savedAmount < goal.targetAmount - 0.005)
            // Takes the first percent still more than 0.005 above the saved amount and returns the
            // gap. Example: target 1000, saved 300 skips 25% (250) and returns 500 - 300 = 200. A
            // goal within 0.005 of its target gets null and no hint.
            milestonePercents.firstOrNull { goal.savedAmount < goal.targetAmount * it / 100.0 - 0.005 }
                ?.let { goal.targetAmount * it / 100.0 - goal.savedAmount }
        else null
    // src is shared by pressScale and clickable, so the press shrink and the click come from the
    // same touch.
    LipCard(
        modifier = Modifier
            .padding(start = 20.dp, top = 14.dp, end = 20.dp)
            .fillMaxWidth()
            .tapHaptic()
            .pressScale(src, animationsEnabled)
            .clickable(interactionSource = src, indication = null, onClick = onClick),
        color = Color.White, lipColor = cardLip, lip = 2.5.dp, corner = 22.dp, border = cardLine,
    ) {
        Column(modifier = Modifier.padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(goal.name, color = ink, style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold))
            Row(verticalAlignment = Alignment.Bottom, modifier = Modifier.padding(top = 9.dp)) {
                Text("RM " + formatRmCompact(saved), color = ink, style = MaterialTheme.typography.titleLarge.copy(fontSize = 19.sp, fontWeight = FontWeight.SemiBold).merge(tabularStyle))
                Text("of RM " + formatRmCompact(goal.targetAmount), color = muted, style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.5.sp).merge(tabularStyle), modifier = Modifier.padding(start = 7.dp, bottom = 2.dp))
            }
            // Two-layer progress: light green track + solid green fill.
            Box(modifier = Modifier.padding(top = 12.dp).fillMaxWidth().height(9.dp)) {
                // The track is 5 dp tall, centred in a 9 dp box, so the tick marks run past it
                // above and below.
                Box(modifier = Modifier.align(Alignment.Center).fillMaxWidth().height(5.dp).background(green900.copy(alpha = 0.14f), RoundedCornerShape(2.5.dp))) {
                    // Fill via graphicsLayer scaleX — no layout re-measure while animating.
                    Box(modifier = Modifier.fillMaxSize().graphicsLayer { scaleX = fracAnim; transformOrigin = TransformOrigin(0f, 0.5f) }.background(green900, RoundedCornerShape(2.5.dp)))
                }
                // Faint tick marks at each milestone percent.
                Canvas(modifier = Modifier.fillMaxSize()) {
                    milestonePercents.forEach { p ->
                        val x = size.width * p / 100f - if (p == 100) 1.dp.toPx() else 0f
                        drawLine(cardLine, Offset(x, 0f), Offset(x, size.height), 1.dp.toPx())
                    }
                }
            }
            // Pace text with the deadline badge beside it.
            Row(modifier = Modifier.padding(top = 10.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Shows the projected date, or a prompt to set a monthly contribution when there
                // is no pace.
                val paceLabel = if (pace != null) "照这个速度 · ${formatPaceDate(pace, today)}" else "设个每月存入"
                Text(paceLabel, color = muted, style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.5.sp), modifier = Modifier.weight(1f))
                // The pill needs both the computed delta and a stored deadline. A zero delta
                // counts as on time and uses the green colours.
                if (delta != null && goal.deadline != null) {
                    val dl = LocalDate.ofEpochDay(goal.deadline)
                    val shape = RoundedCornerShape(999.dp)
                    val bg = if (delta >= 0) green100 else danger.copy(alpha = 0.1f)
                    Surface(shape = shape, color = bg) { goalDeadlineContent(dl, delta) }
                }
            }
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

// The deadline pill: the date, then how many days ahead of or behind it the pace lands.
@Composable
private fun goalDeadlineContent(deadline: LocalDate, delta: Long) {
    // Example: a delta of -3 reads "晚 3 天" in the danger colour, and a delta of 5 reads "提前 5 天"
    // in green.
    Text(
        "截止 ${deadline.format(deadlinePillFmt)} · " + if (delta >= 0) "提前 $delta 天" else "晚 ${-delta} 天",
        color = if (delta >= 0) green900 else danger,
        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold).merge(tabularStyle),
        modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp),
    )
}

/**
 * Quick-deposit sheet for a target goal. Preset chips + manual input, capped by
 * [maxDeposit] (balance − safety buffer − already saved). Passes the chosen amount to [onConfirm].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DepositSheet(
    goalName: String,
    maxDeposit: Double,
    onDismiss: () -> Unit,
    onConfirm: (Double) -> Unit,
) {
    // Text the user typed for a custom amount. It starts empty each time the sheet opens.
    var manualText by remember { mutableStateOf("") }
    // Amount chosen by tapping a chip; cleared when the user types an amount.
    var picked by remember { mutableStateOf<Double?>(null) }
    // Text that does not parse as a number gives null, and because typing also clears picked, the
    // amount then falls to 0.
    val typed = manualText.toDoubleOrNull()
    // Typed text wins over a picked chip. Example: pick 50 and then type "30", and the amount is
    // 30.
    val amount = typed ?: picked ?: 0.0
    // The 0.005 tolerance lets an amount equal to the cap pass despite rounding.
    val overLimit = amount > maxDeposit + 0.005
    // A deposit needs more than 0.005 and no more than the cap, so an empty field or a zero amount
    // cannot be saved.
    val canSave = amount > 0.005 && !overLimit

    // Fixed presets plus the current maximum as the last chip.
    val presets = listOf(20.0, 50.0, 100.0) + maxDeposit

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = Color.White,
        scrimColor = ink.copy(alpha = 0.32f),
        dragHandle = { SheetDragHandle() },
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = 22.dp)
                .padding(bottom = 26.dp)
                .navigationBarsPadding(),
        ) {
            Text(
                text = "存钱进「$goalName」",
                style = MaterialTheme.typography.titleLarge.copy(fontFamily = nunitoFamily, fontWeight = FontWeight.ExtraBold),
                color = ink,
            )
            Text(
                text = "现在最多能存 RM ${formatRm(maxDeposit)}（余额 − 安全缓冲 − 已存）",
                style = MaterialTheme.typography.bodySmall.merge(tabularStyle),
                color = muted,
                modifier = Modifier.padding(top = 4.dp),
            )

            Row(
                modifier = Modifier.padding(top = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Index 3 is the appended maxDeposit chip, which is labelled as the full amount.
                presets.forEachIndexed { idx, p ->
                    val isAll = idx == 3
                    // A chip is usable only when it is positive and within the cap. Example: with
                    // a cap of 80, the 20 and 50 chips are enabled, 100 is dimmed and disabled,
                    // and the full-amount chip offers 80.
                    val enabled = p <= maxDeposit + 0.005 && p > 0.005
                    // A chip shows as active only while the text field is blank. When the cap
                    // equals a preset, for example 50, both that chip and the full-amount chip
                    // light up together.
                    val isActive = manualText.isBlank() && picked == p
                    Surface(
                        onClick = {
                            // Picking a chip replaces any typed amount.
                            picked = p
                            manualText = ""
                        },
                        shape = RoundedCornerShape(999.dp),
                        color = if (isActive) green900 else green100,
                        modifier = Modifier.graphicsLayer { alpha = if (enabled) 1f else 0.3f },
                        enabled = enabled,
                    ) {
                        Box(
                            modifier = Modifier.padding(horizontal = 13.dp, vertical = 7.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Presets are whole numbers, so toInt prints "RM20" without a decimal
                            // part.
                            Text(
                                text = if (isAll) "全部" else "RM${p.toInt()}",
                                color = if (isActive) Color.White else green900,
                                style = MaterialTheme.typography.labelMedium.copy(fontFamily = nunitoFamily, fontWeight = FontWeight.Bold),
                                fontWeight = if (isAll) FontWeight.ExtraBold else FontWeight.Bold,
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            // Any edit drops the picked chip, so a typed amount always replaces a picked one.
            FormTextField(
                value = manualText,
                onValueChange = { manualText = it; picked = null },
                label = "手输金额 (RM)",
                keyboardType = KeyboardType.Decimal,
                isError = overLimit,
            )

            // The warning appears as soon as the current amount passes the cap.
            if (overLimit) {
                Text(
                    text = "超过上限——现在最多能存 RM ${formatRm(maxDeposit)}",
                    style = MaterialTheme.typography.bodySmall.merge(tabularStyle),
                    color = danger,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }

            // The button stays clickable but does nothing when canSave is false. Its label then
            // shows RM 0 and it is drawn at 40% opacity.
            ChunkyButton(
                text = "存 RM ${formatRmCompact(if (canSave) amount else 0.0)}",
                onClick = { if (canSave) onConfirm(amount) },
                modifier = Modifier
                    .padding(top = 18.dp)
                    .graphicsLayer { alpha = if (canSave) 1f else 0.4f },
            )
        }
    }
}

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
    // The card starts at 90% scale when motion is on and at full size when it is off.
    val cardPop = remember { Animatable(if (animationsEnabled) 0.9f else 1.0f) }
    // Keyed on Unit, so the pop and the burst run once each time the overlay enters composition.
    LaunchedEffect(Unit) {
        if (animationsEnabled) {
            // The burst is launched as a child coroutine so it runs alongside the spring instead
            // of after it.
            launch { burst.burst() }
            cardPop.animateTo(1f, celebrationPopSpring)
        }
    }
    Box(Modifier.fillMaxSize()) {
        // Scrim — blocks touches; Close is the only way out.
        val scrimSource = remember { MutableInteractionSource() }
        // The empty onClick consumes taps, so nothing under the overlay can be touched while it is
        // up.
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
                    // The alpha tracks the scale: 0.9 gives 0, 0.95 gives 0.5 and 1.0 gives 1, so
                    // the card fades in as it grows. The clamp keeps a spring overshoot above 1
                    // from pushing alpha past 1.
                    alpha = ((cardPop.value - 0.9f) * 10f).coerceIn(0f, 1f)
                },
        ) {
            Column(
                Modifier.fillMaxWidth().padding(28.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                PlantMascot(stage = 4, size = 110.dp)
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
        // The burst starts 60 dp above the screen centre, around where the mascot sits on the
        // card.
        LeafBurstOverlay(
            state = burst,
            modifier = Modifier.fillMaxSize(),
            origin = { Offset(size.width / 2f, size.height / 2f - 60.dp.toPx()) },
        )
    }
}

/**
 * Accepts one- or two-digit day and month fields with a four-digit year, and is also used to
 * prefill the deadline when editing.
 */
private val deadlineFmt = DateTimeFormatter.ofPattern("d/M/yyyy", Locale.US)

@Composable
private fun GoalDialog(
    initial: GoalEntity?,
    allocatable: Double,
    onDismiss: () -> Unit,
    onSave: (String, Double, Double, Double, LocalDate?) -> Unit,
    onDelete: (() -> Unit)? = null
) {
    var name by remember { mutableStateOf(initial?.name ?: "") }
    // A zero amount shows as an empty field rather than "0.0". Other amounts use Double's text
    // form, for example "1000.0".
    var target by remember { mutableStateOf(initial?.targetAmount?.takeIf { it != 0.0 }?.toString() ?: "") }
    var saved by remember { mutableStateOf(initial?.savedAmount?.takeIf { it != 0.0 }?.toString() ?: "") }
    var monthly by remember { mutableStateOf(initial?.monthlyContribution?.takeIf { it != 0.0 }?.toString() ?: "") }
    // The stored epoch day is turned back into text with the same pattern that save parses.
    var deadline by remember { mutableStateOf(initial?.deadline?.let { LocalDate.ofEpochDay(it).format(deadlineFmt) } ?: "") }
    var deadlineError by remember { mutableStateOf(false) }
    var savedLimit by remember { mutableStateOf<Double?>(null) } // highest allowed saved amount, shown as an error; null when none
    // The goal's saved amount before this edit, or 0 for a new goal. Only the increase above it is
    // checked against the allocatable amount.
    val alreadySaved = initial?.savedAmount ?: 0.0

    FormDialog(
        title = if (initial == null) "新增目标" else "编辑目标",
        onDismiss = onDismiss,
        onSave = {
            val n = name.trim()
            val t = target.toDoubleOrNull()
            val s = saved.toDoubleOrNull()
            val m = monthly.toDoubleOrNull()
            val dl = deadline.trim().let { d ->
                if (d.isEmpty()) null else runCatching {
                    // A deadline that fails to parse sets the error flag and returns from the save
                    // handler early, so the dialog stays open with no write.
                    LocalDate.parse(d, deadlineFmt)
                }.getOrElse { deadlineError = true; return@FormDialog }
            }
            when {
                // A blank name does nothing: the dialog stays open and shows no message.
                n.isEmpty() -> Unit
                // Example: already saved 200, allocatable 300, typed 600 gives an increase of 400,
                // which is over 300, so savedLimit becomes 300 and nothing is saved. Blank or
                // unreadable amounts pass as 0.
                s != null && s - alreadySaved > allocatable -> savedLimit = allocatable
                else -> onSave(n, t ?: 0.0, s ?: 0.0, m ?: 0.0, dl)
            }
        },
        onDelete = onDelete
    ) {
        FormTextField(value = name, onValueChange = { name = it }, label = "名字")
        Spacer(Modifier.height(10.dp))
        FormTextField(value = target,
            onValueChange = { target = it },
            label = "目标金额 (RM)",
            keyboardType = KeyboardType.Decimal)
        Spacer(Modifier.height(10.dp))
        // Editing the saved amount clears the limit error, so the warning stays only until the
        // next keystroke.
        FormTextField(value = saved, onValueChange = { saved = it; savedLimit = null },
            label = "已存 (RM)",
            keyboardType = KeyboardType.Decimal,
            isError = savedLimit != null)
        savedLimit?.let { limit ->
            Text(
                "现在最多能存到 RM ${formatRm(limit)}（余额 − 安全缓冲 − 已存）",
                style = MaterialTheme.typography.bodySmall,
                color = danger,
                modifier = Modifier.padding(top = 6.dp)
            )
        }
        Spacer(Modifier.height(10.dp))
        FormTextField(value = monthly, onValueChange = { monthly = it },
            label = "每月存入 (RM)",
            keyboardType = KeyboardType.Decimal)
        Spacer(Modifier.height(10.dp))
        FormTextField(value = deadline,
            onValueChange = { deadline = it; deadlineError = false },
            label = "目标日期 (dd/MM/yyyy, 可空)",
            keyboardType = KeyboardType.Number)
        if (deadlineError) {
            Text(
                "日期看不懂——试试 18/12/2026",
                style = MaterialTheme.typography.bodySmall,
                color = danger,
                modifier = Modifier.padding(top = 6.dp)
            )
        }
    }
}
