/*
 * Builds the Today tab from live database flows and stored settings: it derives the balance, the
 * daily budget, each day's spread-out spending, a streak and a story line, then decides which
 * optional cards to show. Those are yesterday's reward, the daily drop, a coverage prompt for
 * today's newest payment, a category triage for the newest unreviewed transaction and a balance
 * check-in. The cards only report taps, and TodayScreen launches the suspend work in its own
 * coroutine scope. It writes settings marks so the reward and the coverage prompt do not come
 * back. A reward claim runs in order: the tap, a coin flight between two measured rectangles, and
 * then, on arrival, the goal save, the settlement mark and a pop of the goal strip.
 */
package app.garsavik.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.garsavik.AppContainer
import app.garsavik.DailyBudget
import app.garsavik.SettingsKeys
import app.garsavik.categorize.CategoryEngine
import app.garsavik.categorize.CategoryOption
import app.garsavik.data.BalanceAnchorEntity
import app.garsavik.data.GoalEntity
import app.garsavik.data.GuyEntity
import app.garsavik.data.TransactionEntity
import app.garsavik.data.toEngine
import app.garsavik.engine.AmortizableOutflow
import app.garsavik.engine.FinancialEngine
import app.garsavik.engine.GuyBox
import app.garsavik.engine.GuyKind
import app.garsavik.engine.StoryEngine
import app.garsavik.engine.StreakCalculator
import app.garsavik.ui.components.BoxCeremonyOverlay
import app.garsavik.ui.components.ChunkyButton
import app.garsavik.ui.components.CoinFlightOverlay
import app.garsavik.ui.components.Eyebrow
import app.garsavik.ui.components.FormDialog
import app.garsavik.ui.components.FormTextField
import app.garsavik.ui.components.LipCard
import app.garsavik.ui.components.PlantMascot
import app.garsavik.ui.components.PopIn
import app.garsavik.ui.components.SoftCard
import app.garsavik.ui.components.celebrationPopSpring
import app.garsavik.ui.components.rememberAnimationsEnabled
import app.garsavik.ui.components.rememberCoinFlightState
import app.garsavik.ui.components.rememberCountUp
import app.garsavik.ui.components.rememberToday
import app.garsavik.ui.components.strongEaseOut
import app.garsavik.ui.components.tapHaptic
import app.garsavik.ui.theme.AppIcons
import app.garsavik.ui.theme.danger
import app.garsavik.ui.theme.green100
import app.garsavik.ui.theme.green900
import app.garsavik.ui.theme.ink
import app.garsavik.ui.theme.lemonInk
import app.garsavik.ui.theme.lilacCard
import app.garsavik.ui.theme.lilacDeep
import app.garsavik.ui.theme.lilacLine
import app.garsavik.ui.theme.muted
import app.garsavik.ui.theme.pastelLemon

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * One day in milliseconds, 86,400,000; because it is a Long, interval * DAY_MS is worked out in
 * Long arithmetic.
 */
private const val DAY_MS = 24L * 60 * 60 * 1000

/** Day counts the coverage card offers; 1 keeps the whole payment on its own day. */
private val coverageChoices = listOf(1, 7, 30, 90)

/** Today tab — hero (budget, left today, story, plant, streak), reward, daily drop, coverage, triage and check-in. */
@Composable
fun TodayScreen(
    container: AppContainer,
    onSettings: () -> Unit,
    onGoToFuture: () -> Unit,
    onGoToGoals: () -> Unit,
    showSnackbar: (String) -> Unit,
) {
    // Tied to this composition, so coroutines launched from taps are cancelled when TodayScreen
    // leaves the composition.
    val scope = rememberCoroutineScope()
    val animationsEnabled = rememberAnimationsEnabled()
    val prefs = container.settings
    val db = container.database
    val txDao = db.transactionDao()
    // Shared live "today"; the pieces below read it through the State.
    val today = rememberToday()
    // Reading the value during composition means a change of day recomposes this screen and moves
    // every day-based figure below.
    val day = today.value
    val yesterday = day.minusDays(1)

    // Flows are remembered so recompositions don't restart their queries.
    val netFlow by remember { txDao.observeNetFlow() }.collectAsStateWithLifecycle(0.0)
    // Net of TNG-sourced transactions only; added to the initial TNG balance it gives the app's
    // TNG figure that the check-in shows and stores.
    val tngNetFlow by remember { txDao.observeNetFlowForSource("TNG") }.collectAsStateWithLifecycle(0.0)
    // Every outflow since epoch millisecond 0; the list feeds the daily spend map, the spike check
    // and the coverage prompt, which takes its last element as the newest.
    val outflows by remember { txDao.observeOutflowsSince(0L) }.collectAsStateWithLifecycle(emptyList())
    // Oldest first, so the newest transaction to triage is the last one.
    val needsReview by remember { txDao.observeNeedsReview() }.collectAsStateWithLifecycle(emptyList())
    // Active bills feed only the budget; active incomes feed both the budget and the days until
    // the next income used by the story.
    val bills by remember { db.billDao().observeActive() }.collectAsStateWithLifecycle(emptyList())
    val incomes by remember { db.incomeDao().observeActive() }.collectAsStateWithLifecycle(emptyList())
    // Goals supply the reward's target; guys give the days that already have a recorded drop.
    val goals by remember { db.goalDao().observeAll() }.collectAsStateWithLifecycle(emptyList())
    val guys by remember { db.guyDao().observeAll() }.collectAsStateWithLifecycle(emptyList())
    // Care days come from the container's own DAO rather than from the database object.
    val careDays by remember { container.careDayDao.observeAll() }.collectAsStateWithLifecycle(emptyList())
    val customCategories by remember { db.customCategoryDao().observeAll() }.collectAsStateWithLifecycle(emptyList())
    // Paired with a loaded flag, so "no anchor yet" is not mistaken for "not read yet".
    val anchorState by remember { db.balanceAnchorDao().observeLatest().map { it to true } }
        .collectAsStateWithLifecycle(null to false)

    // Balance as the Space tab works it out: both starting balances plus the net of every
    // counted transaction.
    val initialTng = prefs.getFloat(SettingsKeys.INITIAL_TNG, 0f).toDouble()
    // Settings store floats, so both starting balances are widened to Double here; an unset one
    // counts as 0.
    val balance = initialTng + prefs.getFloat(SettingsKeys.INITIAL_MAYBANK, 0f).toDouble() + netFlow
    // With no stored buffer, 500 is used.
    val buffer = prefs.getFloat(SettingsKeys.SAFETY_BUFFER, 500f).toDouble()
    // Converted once per composition and shared by the budget and the days-to-income count.
    val engineIncomes = incomes.map { it.toEngine() }

    val zone = ZoneId.systemDefault()
    // Each payment's slices land on the days it covers.
    val spendByDay = remember(outflows) {
        // Keyed on the outflows list only, so the map is recomputed when the flow emits a new
        // list; the zone is not a key.
        FinancialEngine.amortizedSpendByDay(
            outflows.map { AmortizableOutflow(it.amount, it.coverageDays, dateOf(it, zone)) },
        )
    }
    // Read on every composition: closing the budget dialog recomposes, so a new manual value
    // shows at once.
    val perDay = DailyBudget.effectivePerDay(container, balance, bills.map { it.toEngine() }, day, engineIncomes, buffer)
    // A day with no slices reads as 0.0 spent.
    val todaySpend = spendByDay[day] ?: 0.0
    val yesterdaySpend = spendByDay[yesterday] ?: 0.0
    // Each stored care day must be in the ISO year-month-day form that LocalDate.parse reads; the
    // set is rebuilt only when the list changes.
    val careDaySet = remember(careDays) { careDays.map { LocalDate.parse(it) }.toSet() }
    // Without a budget no day can be judged, so there is no streak.
    val streak = perDay?.let { StreakCalculator.rhythm(spendByDay, it, careDaySet, day) } ?: 0
    // Null without a budget; the hero card then falls back to its fixed prompt and an unwilted
    // plant.
    val story = perDay?.let {
        StoryEngine.pick(
            it, yesterdaySpend, FinancialEngine.daysUntilNextIncome(day, engineIncomes),
            spikeCategory(outflows, day, zone), streak, todaySpend,
        )
    }

    // Reward: yesterday's unspent budget, until it has been claimed (LAST_SETTLEMENT_SHOWN holds
    // the epoch day of the last claimed yesterday).
    var settledDay by remember { mutableLongStateOf(prefs.getLong(SettingsKeys.LAST_SETTLEMENT_SHOWN, Long.MIN_VALUE)) }
    // Null when the stored mark equals yesterday's epoch day or when there is no budget; otherwise
    // StoryEngine.settlement works it out from the budget and yesterday's spend.
    val pendingSettlement =
        if (settledDay == yesterday.toEpochDay()) null else perDay?.let { StoryEngine.settlement(it, yesterdaySpend) }
    // The first unfinished goal receives the reward.
    val stripGoal = goals.firstOrNull { it.savedAmount < it.targetAmount }
    // True from a claim tap until the save after the coin flight finishes; while it is true the
    // reward slot stays up even after pendingSettlement turns null, and further claims are
    // ignored.
    val claiming = remember { mutableStateOf(false) }
    // Filled in root coordinates from the reward button's layout; it stays null until the button
    // is first laid out.
    val rewardBtnRect = remember { mutableStateOf<Rect?>(null) }
    var goalRect by remember { mutableStateOf<Rect?>(null) }
    // Subtracted from both root-space centres so the flight is placed in the outer Box's own
    // coordinates.
    var rootOffset by remember { mutableStateOf(Offset.Zero) }
    // The goal and amount in flight, captured at claim time.
    var inFlight by remember { mutableStateOf<Pair<GoalEntity, Double>?>(null) }
    val coinFlight = rememberCoinFlightState()
    // Scale of the goal strip, read in its graphics layer; 1f is the resting size.
    val popScale = remember { Animatable(1f) }

    // Daily drop: yesterday stayed within budget and its guy isn't recorded yet.
    val ceremony = remember { mutableStateOf<Pair<GuyKind, Int>?>(null) }
    // Guy records keep their earned day as an epoch day; they are turned into dates so GuyBox can
    // test which days already have one.
    val recordedDates = remember(guys) { guys.map { LocalDate.ofEpochDay(it.earnedDate) }.toSet() }
    // Always false without a budget.
    val dropPending = perDay != null && GuyBox.pendingDraw(day, spendByDay, perDay, recordedDates)

    // Coverage: today's newest payment is offered once. The mark is read when the screen opens
    // and written when the card first shows, so the card stays up until the screen is left.
    val coverageShown = remember { prefs.getLong(SettingsKeys.LAST_COVERAGE_SHOWN, -1L) }
    // Example: if the last outflow is dated today with id 42 and the mark holds 41, the card
    // shows; after the effect stores 42, the remembered mark still holds 41, so the card stays
    // until the screen is re-entered. Only the last outflow is considered, so an earlier payment
    // from today is never offered.
    val coverageTx = outflows.lastOrNull()?.takeIf { dateOf(it, zone) == day && it.id != coverageShown }
    coverageTx?.let { tx ->
        LaunchedEffect(tx.id) {
            // Runs once per transaction id while the card is composed; apply writes
            // asynchronously.
            prefs.edit().putLong(SettingsKeys.LAST_COVERAGE_SHOWN, tx.id).apply()
        }
    }

    // Check-in: the latest anchor is older than the interval (0 = off); never anchored counts as due.
    val (latestAnchor, anchorLoaded) = anchorState
    // 7 days when unset.
    val interval = prefs.getInt(SettingsKeys.CHECKIN_INTERVAL_DAYS, 7)
    // Example: with an interval of 7 and an anchor saved 8 days ago, 8 × DAY_MS > 7 × DAY_MS, so a
    // check-in is due; at exactly 7 days it is not, because the test is strict.
    val checkinDue = anchorLoaded && interval > 0 &&
        (latestAnchor == null || System.currentTimeMillis() - latestAnchor.timestamp > interval * DAY_MS)

    // Set by tapping the hero's budget label; cleared by either dismissing or saving the dialog.
    var editingBudget by remember { mutableStateOf(false) }

    // The root position is kept so the overlay coordinates can be made relative to this Box.
    Box(Modifier.fillMaxSize().onGloballyPositioned { rootOffset = it.positionInRoot() }) {
        // The cards scroll inside this Column; the two overlays below are later children of the
        // Box, so they draw over it.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Row(
                Modifier.fillMaxWidth().padding(start = 22.dp, end = 10.dp, top = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("今天", style = MaterialTheme.typography.headlineLarge, color = ink, modifier = Modifier.weight(1f))
                IconButton(onClick = onSettings, modifier = Modifier.tapHaptic()) {
                    Icon(AppIcons.Dots, "设置", Modifier.size(20.dp), tint = muted)
                }
            }
            // The cards pass different first arguments to PopIn: 0 for the hero, 1 for the reward,
            // 2 for the drop and 3 for the coverage card.
            PopIn(0, animationsEnabled) {
                // manual is true when DailyBudget.manual returns a value; left is null without a
                // budget, and the hero then shows a dash.
                HeroCard(
                    perDay = perDay,
                    manual = DailyBudget.manual(container) != null,
                    left = perDay?.let { FinancialEngine.leftToday(it, todaySpend) },
                    storyLine = story?.line ?: "还没有每日预算：点上面的数字设一个，或在「未来」添加收入。",
                    wilted = story?.plantWilted ?: false,
                    streak = streak,
                    animationsEnabled = animationsEnabled,
                    onEditBudget = { editingBudget = true },
                )
            }
            // Stays composed while claiming, so the card and the button's measured rect remain for
            // the whole flight.
            if (pendingSettlement != null || claiming.value) {
                PopIn(1, animationsEnabled) {
                    RewardSlot(
                        pendingSettlement = pendingSettlement,
                        stripGoal = stripGoal,
                        animationsEnabled = animationsEnabled,
                        onClaim = {
                            if (stripGoal != null && pendingSettlement != null && !claiming.value) {
                                // The guard needs a goal and an amount and rejects a second tap
                                // during a claim; the pair is captured before launch, so later
                                // recompositions cannot change what arrives.
                                claiming.value = true
                                inFlight = stripGoal to pendingSettlement
                                // A rect that has not been measured yet falls back to the root
                                // origin minus the offset.
                                coinFlight.launch(
                                    from = (rewardBtnRect.value?.center ?: Offset.Zero) - rootOffset,
                                    to = (goalRect?.center ?: Offset.Zero) - rootOffset,
                                    gainLabel = "+RM " + formatRm(pendingSettlement),
                                )
                            }
                        },
                        onOpenSpace = onGoToGoals,
                        claiming = claiming,
                        rewardBtnRect = rewardBtnRect,
                    )
                }
            }
            // The strip reports its root bounds into goalRect, which is the coin flight's target;
            // with no unfinished goal there is no strip and no claim.
            stripGoal?.let { goal ->
                GoalStrip(goal, popScale, onRect = { goalRect = it })
            }
            if (dropPending) {
                PopIn(2, animationsEnabled) {
                    // Shown only while a draw is pending; its button launches the ceremony pick.
                    DropCardSection(animationsEnabled, scope, container, today, guys, ceremony)
                }
            }
            // Receives the candidate, which may be null, along with the coroutine scope and the
            // DAO.
            TodayScreenCoverageCard(coverageTx, animationsEnabled, scope, txDao)
            // A pick updates the transaction and, when the merchant is not blank, stores an
            // uppercased rule and reports a message through showSnackbar.
            needsReview.lastOrNull()?.let { triageTx ->
                TriageCard(triageTx, CategoryEngine.gridOptions(customCategories.map { it.name })) { option ->
                    scope.launch { learnTriageRule(txDao, triageTx, option, container, showSnackbar) }
                }
            }
            if (checkinDue) {
                // The card shows the app's current TNG figure, and a save stores the reported
                // amount beside that same figure.
                CheckInCard(initialTng + tngNetFlow) { reported ->
                    scope.launch { saveBalanceAnchor(container, reported, initialTng + tngNetFlow) }
                }
            }
            SoftCard(
                onClick = onGoToFuture,
                modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 14.dp, bottom = 24.dp).fillMaxWidth(),
            ) {
                Text(
                    "看看未来 30 天 ›",
                    modifier = Modifier.padding(18.dp),
                    color = green900,
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                )
            }
        }

        // A later child of the Box, so the coins draw above the cards.
        CoinFlightOverlay(
            state = coinFlight,
            animationsEnabled = animationsEnabled,
            onArrived = {
                inFlight?.let { (goal, amount) ->
                    inFlight = null
                    // inFlight is cleared before the coroutine starts, so a second arrival
                    // callback finds null and does nothing. The new saved amount comes from the
                    // goal captured at tap time: 120.0 saved plus 15.5 becomes 135.5.
                    scope.launch {
                        // The settlement mark and the claiming reset wait for this call, so the
                        // slot stays up and claims stay blocked until the goal is saved.
                        flightArrived(container, goal, goal.savedAmount + amount, today)
                        // Stores yesterday's epoch day, so the reward stays claimed across
                        // restarts.
                        prefs.edit().putLong(SettingsKeys.LAST_SETTLEMENT_SHOWN, yesterday.toEpochDay()).apply()
                        // Updates the in-memory mark too, so pendingSettlement turns null on the
                        // next recomposition without rereading settings.
                        settledDay = yesterday.toEpochDay()
                        claiming.value = false
                        // The pop runs only with animations on; otherwise the scale stays at 1.
                        if (animationsEnabled) goalCardPopAnimation(popScale)
                    }
                }
            },
            modifier = Modifier.fillMaxSize(),
        )

        // ceremony is set by the pick launched from the drop card. Collect clears it and records
        // the draw; cancel only clears it, so nothing is recorded and the drop stays pending.
        ceremony.value?.let { (kind, count) ->
            BoxCeremonyOverlay(
                kind = kind,
                collectedCount = count,
                animationsEnabled = animationsEnabled,
                onCollect = {
                    ceremony.value = null
                    scope.launch { recordDrawAndOpen(container, kind, today) }
                },
                onCancel = { ceremony.value = null },
            )
        }
    }

    // The dialog sits outside the Box and is composed only while editing.
    if (editingBudget) {
        // Blank or 0 stores 0, which DailyBudget reads as "automatic".
        var text by remember { mutableStateOf(DailyBudget.manual(container)?.toString() ?: "") }
        // Text that does not parse also saves as 0. The field's state is dropped when the dialog
        // closes, so each opening starts again from the stored manual value.
        FormDialog(
            title = "每日预算",
            onDismiss = { editingBudget = false },
            onSave = {
                prefs.edit().putFloat(SettingsKeys.MANUAL_DAILY_BUDGET, text.toFloatOrNull() ?: 0f).apply()
                editingBudget = false
            },
        ) {
            FormTextField(
                value = text,
                onValueChange = { text = it },
                label = "每天 (RM)，留空 = 自动",
                keyboardType = KeyboardType.Decimal,
            )
        }
    }
}

/** Local calendar day of a transaction. */
private fun dateOf(tx: TransactionEntity, zone: ZoneId): LocalDate =
    Instant.ofEpochMilli(tx.timestamp).atZone(zone).toLocalDate()

/** The last 7 days (today included) by category against the average week of the 4 weeks before. */
private fun spikeCategory(outflows: List<TransactionEntity>, today: LocalDate, zone: ZoneId): String? {
    // Uses a half-open window, from `from` up to but not including `until`; transactions whose
    // category has no display name are grouped under "其他".
    fun byCategory(from: LocalDate, until: LocalDate) = outflows
        .filter { dateOf(it, zone).let { d -> !d.isBefore(from) && d.isBefore(until) } }
        .groupBy { CategoryEngine.displayNameOf(it.category) ?: "其他" }
        .mapValues { (_, list) -> list.sumOf { it.amount } }
    // Example: the recent window runs from today minus 6 days through today, which is seven days;
    // the usual window is the 28 days before it, from today minus 34 through today minus 7.
    val weekStart = today.minusDays(6)
    val lastWeek = byCategory(weekStart, today.plusDays(1))
    // The 28-day totals are divided by 4 to give one average week, so 200 spent in that window
    // counts as 50.
    val usualWeek = byCategory(weekStart.minusDays(28), weekStart).mapValues { it.value / 4 }
    // StoryEngine chooses the spike, and its result may be null.
    return StoryEngine.findSpike(lastWeek, usualWeek)
}

/** Hero: what's left today, the daily budget (tap to set it), the story line, plant and streak. */
@Composable
private fun HeroCard(
    perDay: Double?,
    manual: Boolean,
    left: Double?,
    storyLine: String,
    wilted: Boolean,
    streak: Int,
    animationsEnabled: Boolean,
    onEditBudget: () -> Unit,
) {
    // Counts toward left, or toward 0 when there is no budget; in that case the text shows a dash
    // instead.
    val shown = rememberCountUp(left ?: 0.0, animationsEnabled)
    LipCard(Modifier.padding(start = 20.dp, end = 20.dp, top = 12.dp).fillMaxWidth()) {
        Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Eyebrow("今天还能花")
                // The sign prefix follows the animated value, while the red colour follows the
                // real left; -12.5 shows "−RM " followed by formatRm(12.5).
                Text(
                    if (left == null) "—" else (if (shown < 0) "−RM " else "RM ") + formatRm(abs(shown)),
                    color = if (left != null && left < 0) danger else ink,
                    style = bigNumberStyle(MaterialTheme.typography.displaySmall),
                )
                // Tapping this label opens the budget dialog; the suffix tells a stored manual
                // budget from an automatic one.
                Text(
                    "每日预算 " + (perDay?.let { "RM " + formatRm(it) } ?: "未设置") + if (manual) "（手动）" else "（自动）",
                    modifier = Modifier.padding(top = 4.dp).tapHaptic().clickable(onClick = onEditBudget),
                    color = green900,
                    style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold).merge(tabularStyle),
                )
                Text(
                    storyLine,
                    modifier = Modifier.padding(top = 10.dp),
                    color = muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Plant growth comes from the streak, and the wilted flag comes from the story.
                PlantMascot(stage = StreakCalculator.plantStage(streak), wilted = wilted)
                Text(
                    "连续 $streak 天",
                    color = muted,
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                )
            }
        }
    }
}

/**
 * A null pendingSettlement shows as 0.0 unspent. The rect callback is remembered without keys, so
 * it keeps writing into the first rewardBtnRect passed.
 */
@Composable
private fun RewardSlot(
    pendingSettlement: Double?,
    stripGoal: GoalEntity?,
    animationsEnabled: Boolean,
    onClaim: () -> Unit,
    onOpenSpace: () -> Unit,
    claiming: MutableState<Boolean>,
    rewardBtnRect: MutableState<Rect?>,
) {
    // Reward card; its button bounds are reported back into rewardBtnRect.
    RewardCard(
        unspent = pendingSettlement ?: 0.0,
        stripGoal,
        animationsEnabled = animationsEnabled,
        claiming = claiming.value,
        onRegisterButtonRect = remember { { r: Rect -> rewardBtnRect.value = r } },
        onClaim = onClaim,
        onOpenSpace = onOpenSpace,
    )
}

/** Yesterday's unspent budget: claim it into [stripGoal], or go make a goal first. */
@Composable
private fun RewardCard(
    unspent: Double,
    stripGoal: GoalEntity?,
    animationsEnabled: Boolean,
    claiming: Boolean,
    onRegisterButtonRect: (Rect) -> Unit,
    onClaim: () -> Unit,
    onOpenSpace: () -> Unit,
) {
    // Animated toward the unspent amount.
    val shown = rememberCountUp(unspent, animationsEnabled)
    LipCard(
        Modifier.padding(start = 20.dp, end = 20.dp, top = 14.dp).fillMaxWidth(),
        color = pastelLemon,
        border = null,
    ) {
        Column(Modifier.padding(18.dp)) {
            Eyebrow("昨天没花完")
            Text(
                "RM " + formatRm(shown),
                color = lemonInk,
                style = bigNumberStyle(MaterialTheme.typography.headlineMedium),
            )
            // Without an unfinished goal the button leads to the goals tab instead of claiming.
            // Its root bounds are reported on every layout pass and become the coin flight's
            // start.
            ChunkyButton(
                text = if (stripGoal != null) "存进「${stripGoal.name}」" else "先去空间建个目标",
                // A tap while the coins are still flying does nothing.
                onClick = { if (!claiming) { if (stripGoal != null) onClaim() else onOpenSpace() } },
                modifier = Modifier.padding(top = 12.dp).onGloballyPositioned { onRegisterButtonRect(it.boundsInRoot()) },
            )
        }
    }
}

/** The goal the reward goes into: the coins' target, popping when they land. */
@Composable
private fun GoalStrip(goal: GoalEntity, popScale: Animatable<Float, AnimationVector1D>, onRect: (Rect) -> Unit) {
    // Example: 30 saved of 120 gives 0.25; a saved amount beyond the target clamps to 1, and a
    // target of 0 or less draws an empty bar.
    val frac = if (goal.targetAmount > 0) (goal.savedAmount / goal.targetAmount).coerceIn(0.0, 1.0).toFloat() else 0f
    // Bounds go to onRect on each layout, and the layer scale follows popScale, so the whole card
    // swells when the coins land.
    SoftCard(
        Modifier
            .padding(start = 20.dp, end = 20.dp, top = 12.dp)
            .fillMaxWidth()
            .onGloballyPositioned { onRect(it.boundsInRoot()) }
            .graphicsLayer { scaleX = popScale.value; scaleY = popScale.value },
    ) {
        Column(Modifier.padding(horizontal = 18.dp, vertical = 14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(goal.name, modifier = Modifier.weight(1f), color = ink, style = MaterialTheme.typography.titleSmall)
                Text(
                    "RM ${formatRmCompact(goal.savedAmount)} / ${formatRmCompact(goal.targetAmount)}",
                    color = muted,
                    style = MaterialTheme.typography.labelMedium.merge(tabularStyle),
                )
            }
            // A 6 dp track with the fill drawn over it at frac of its width.
            Box(Modifier.padding(top = 8.dp).fillMaxWidth().height(6.dp).background(green100, RoundedCornerShape(999.dp))) {
                Box(Modifier.fillMaxWidth(frac).height(6.dp).background(green900, RoundedCornerShape(999.dp)))
            }
        }
    }
}

/**
 * The in-place "pop" of the goal card: a quick swell up, then back down to
 * rest on the celebration spring.
 */
private suspend fun goalCardPopAnimation(popScale: Animatable<Float, AnimationVector1D>) {
    // Swell up.
    popScale.animateTo(1.025f, tween(140, easing = strongEaseOut))
    // Settle back to normal size on the celebration spring.
    popScale.animateTo(1f, celebrationPopSpring)
}

/**
 * Remembers the drop-tap lambda and hands it to DropCard; the launched pick receives the today
 * State, the current guys and the ceremony holder.
 */
@Composable
private fun DropCardSection(
    animationsEnabled: Boolean,
    scope: CoroutineScope,
    container: AppContainer,
    today: State<LocalDate>,
    guys: List<GuyEntity>,
    ceremony: MutableState<Pair<GuyKind, Int>?>,
) {
    // Rebuilt only when scope, container, today or guys change. The trailing Unit discards the
    // launched Job so the lambda returns Unit.
    val onDrop = remember(scope, container, today, guys) {
        { scope.launch { pickYesterdayCeremony(container, guys, today, ceremony) }; Unit }
    }
    DropCard(animationsEnabled = animationsEnabled, onDrop)
}

/** Yesterday's guy waits in a box; opening it starts the ceremony. */
@Composable
private fun DropCard(animationsEnabled: Boolean, onDrop: () -> Unit) {
    LipCard(
        Modifier.padding(start = 20.dp, end = 20.dp, top = 14.dp).fillMaxWidth(),
        color = lilacCard,
        lipColor = lilacLine,
        border = lilacLine,
    ) {
        Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Eyebrow("每日掉落")
                Text("昨天守住了，盒子里有个小家伙。", color = ink, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.size(12.dp))
            ChunkyButton("打开", onClick = onDrop, color = lilacDeep, lipColor = lilacLine, fullWidth = false)
        }
    }
}

/** Spread a payment over N days; the chosen count is highlighted from the row itself. */
@Composable
internal fun CoverageCard(tx: TransactionEntity, animationsEnabled: Boolean, onCoverageDays: (Int) -> Unit) {
    PopIn(3, animationsEnabled) {
        LipCard(Modifier.padding(start = 20.dp, end = 20.dp, top = 14.dp).fillMaxWidth()) {
            Column(Modifier.padding(18.dp)) {
                Eyebrow("这笔要分摊吗")
                Text(
                    "${tx.merchant} · RM ${formatRm(tx.amount)}",
                    color = ink,
                    style = MaterialTheme.typography.titleSmall.merge(tabularStyle),
                )
                // Only a spread payment shows a per-day figure: RM 90 over 30 days shows
                // formatRm(3.0).
                if (tx.coverageDays > 1) {
                    Text(
                        "每天算 RM " + formatRm(tx.amount / tx.coverageDays),
                        color = muted,
                        style = MaterialTheme.typography.bodySmall.merge(tabularStyle),
                    )
                }
                Row(
                    Modifier.padding(top = 10.dp).horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A coverageDays value outside 1, 7, 30 and 90, such as 14, highlights no
                    // pill.
                    coverageChoices.forEach { d ->
                        SegPill(if (d == 1) "只算今天" else "$d 天", selected = tx.coverageDays == d, onClick = { onCoverageDays(d) })
                    }
                }
            }
        }
    }
}

/** The newest payment that needs review: pick its category and the merchant's rule is learned. */
@Composable
private fun TriageCard(tx: TransactionEntity, options: List<CategoryOption>, onPick: (CategoryOption) -> Unit) {
    LipCard(Modifier.padding(start = 20.dp, end = 20.dp, top = 14.dp).fillMaxWidth()) {
        Column(Modifier.padding(18.dp)) {
            Eyebrow("这笔是什么")
            Text(
                "${tx.merchant} · RM ${formatRm(tx.amount)}",
                color = ink,
                style = MaterialTheme.typography.titleSmall.merge(tabularStyle),
            )
            Row(
                Modifier.padding(top = 10.dp).horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Every pill is unselected, and a tap hands the option straight to onPick.
                options.forEach { option -> SegPill(option.label, selected = false, onClick = { onPick(option) }) }
            }
        }
    }
}

/** Asks for the real TNG balance next to what the app has worked out. */
@Composable
private fun CheckInCard(tngAppBalance: Double, onSave: (Double) -> Unit) {
    // Held only while the card is composed; a save does not clear it.
    var text by remember { mutableStateOf("") }
    LipCard(Modifier.padding(start = 20.dp, end = 20.dp, top = 14.dp).fillMaxWidth()) {
        Column(Modifier.padding(18.dp)) {
            Eyebrow("对一下账")
            Text(
                "TNG 里现在实际有多少？App 算的是 RM ${formatRm(tngAppBalance)}。",
                color = ink,
                style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.5.sp),
            )
            Spacer(Modifier.height(10.dp))
            FormTextField(
                value = text,
                onValueChange = { text = it },
                label = "TNG 实际余额 (RM)",
                keyboardType = KeyboardType.Decimal,
            )
            // Unparseable text saves nothing.
            ChunkyButton("记下", onClick = { text.toDoubleOrNull()?.let(onSave) }, modifier = Modifier.padding(top = 12.dp))
        }
    }
}

/**
 * Persists a TNG balance anchor: the balance the user reported and the
 * balance the app shows.
 */
private suspend fun saveBalanceAnchor(
    container: AppContainer,
    reported: Double,
    tngAppBalance: Double,
) {
    // Always stored under source "TNG"; timestamp is the wall-clock milliseconds at save time.
    container.database.balanceAnchorDao().insert(
        BalanceAnchorEntity(
            source = "TNG",
            reportedBalance = reported,
            appBalanceAtTime = tngAppBalance,
            timestamp = System.currentTimeMillis(),
        )
    )
}
