/*
 * Draws the Future tab. It adds both stored starting balances to the live net flow and feeds that
 * balance, with the active bills and incomes, into FinancialEngine.forecast. The resulting day
 * points go to a chart hero and a card of coming events and monthly items. The screen creates the
 * shared states (picked day and nonce, info flag, edit targets, add flag) and hands them down as
 * state objects, so the hero and the card sections read and write the same values. Saves and
 * deletes from RecurringDialog run on the screen's coroutine scope, and their results come back
 * through the Room flows.
 */
package app.garsavik.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.garsavik.AppContainer
import app.garsavik.SettingsKeys
import app.garsavik.categorize.Category
import app.garsavik.categorize.CategoryEngine
import app.garsavik.data.BillEntity
import app.garsavik.data.IncomeEntity
import app.garsavik.data.toEngine
import app.garsavik.engine.DayEvent
import app.garsavik.engine.DayPoint
import app.garsavik.engine.FinancialEngine
import app.garsavik.ui.components.AddCircleButton
import app.garsavik.ui.components.CategoryChip
import app.garsavik.ui.components.CategoryVisual
import app.garsavik.ui.components.Eyebrow
import app.garsavik.ui.components.FormDialog
import app.garsavik.ui.components.FormTextField
import app.garsavik.ui.components.LipCard
import app.garsavik.ui.components.MoneySwitch
import app.garsavik.ui.components.StaggeredIn
import app.garsavik.ui.components.categoryVisual
import app.garsavik.ui.components.pressScale
import app.garsavik.ui.components.rememberAnimationsEnabled
import app.garsavik.ui.components.rememberToday
import app.garsavik.ui.components.tapHaptic
import app.garsavik.ui.theme.AppIcons
import app.garsavik.ui.theme.danger
import app.garsavik.ui.theme.faint
import app.garsavik.ui.theme.foodInk
import app.garsavik.ui.theme.green100
import app.garsavik.ui.theme.green900
import app.garsavik.ui.theme.hairline
import app.garsavik.ui.theme.ink
import app.garsavik.ui.theme.leaf
import app.garsavik.ui.theme.muted
import app.garsavik.ui.theme.nunitoFamily
import app.garsavik.ui.theme.pastelPeach

import kotlinx.coroutines.launch

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** Future tab — the 30-day balance forecast, the dated events ahead, and the monthly bills and incomes behind them. */
@Composable
fun FutureScreen(container: AppContainer) {
    // Saves and deletes are launched in this scope, which is tied to the screen rather than the
    // dialog, so they keep running after the dialog closes.
    val scope = rememberCoroutineScope()
    val billDao = container.database.billDao()
    val incomeDao = container.database.incomeDao()
    // Flows are remembered so a recomposition does not restart the Room queries.
    val netFlow by remember { container.database.transactionDao().observeNetFlow() }.collectAsStateWithLifecycle(0.0)
    val activeBills by remember { billDao.observeActive() }.collectAsStateWithLifecycle(emptyList())
    val activeIncomes by remember { incomeDao.observeActive() }.collectAsStateWithLifecycle(emptyList())
    // The card lists switched-off items too, so they can be switched back on.
    val billsState = remember { billDao.observeAll() }.collectAsStateWithLifecycle(emptyList())
    val incomesState = remember { incomeDao.observeAll() }.collectAsStateWithLifecycle(emptyList())
    // The whole todayState is passed down to the card content, while today is read here only to
    // key the forecast.
    val todayState = rememberToday()
    val today by todayState

    // Same balance as the Space tab: both starting balances plus the net of every counted transaction.
    val initialTng = container.settings.getFloat(SettingsKeys.INITIAL_TNG, 0f).toDouble()
    val initialMaybank = container.settings.getFloat(SettingsKeys.INITIAL_MAYBANK, 0f).toDouble()
    // The buffer defaults to 500 when never set. It only colours and labels the chart and the info
    // text and never enters the forecast.
    val buffer = container.settings.getFloat(SettingsKeys.SAFETY_BUFFER, 500f).toDouble()
    // For example, starting balances of 1200 and 300 with a net flow of -250 give a balance of
    // 1250.
    val balance = initialTng + initialMaybank + netFlow
    // The forecast is recomputed only when the balance, either active list or the date changes, so
    // bill and income edits arrive here through the observed flows.
    val points = remember(balance, activeBills, activeIncomes, today) {
        FinancialEngine.forecast(balance, activeBills.map { it.toEngine() }, activeIncomes.map { it.toEngine() }, today)
    }

    // This one flag gates every stagger, pop and chart animation on the screen.
    val animationsEnabled = rememberAnimationsEnabled()
    // These states are created here and passed down as objects, so the hero and the card sections
    // share them. The nonce lets a repeated pick of the same day still change a key.
    val pingDayState = remember { mutableStateOf<LocalDate?>(null) }
    val pingNonceState = remember { mutableIntStateOf(0) }
    val showInfoState = remember { mutableStateOf(false) }
    val editingBillState = remember { mutableStateOf<BillEntity?>(null) }
    val editingIncomeState = remember { mutableStateOf<IncomeEntity?>(null) }
    val showAddRecurringState = remember { mutableStateOf(false) }
    var showInfo by showInfoState
    var editingBill by editingBillState
    var editingIncome by editingIncomeState
    var showAddRecurring by showAddRecurringState

    // The whole column scrolls, so a long events list lengthens the page instead of scrolling
    // inside the card.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // points.size is the forecast length, used in the title, the info text and the empty hint.
        FutureHeader(animationsEnabled, points.size)
        ForecastHeroSection(points, balance, buffer, animationsEnabled, pingDayState, pingNonceState, showInfoState)
        ComingUpCardContent(
            points, animationsEnabled, todayState, billsState, incomesState,
            pingDayState, pingNonceState, editingBillState, editingIncomeState, showAddRecurringState,
        )
        Spacer(Modifier.height(24.dp))
    }

    // The dialog text embeds the live balance, the day count and the buffer, so it always matches
    // what the chart shows.
    if (showInfo) {
        AlertDialog(
            onDismissRequest = { showInfo = false },
            confirmButton = { TextButton(onClick = { showInfo = false }) { Text("知道了") } },
            title = { Text("这张图怎么看") },
            text = {
                Text(
                    "从现在的余额 RM ${formatRm(balance)} 出发，按每月固定的账单和收入，算出接下来 ${points.size} 天每天结束时还剩多少。" +
                        "绿点是收入到账，深色点是账单扣款，圈出来的是最低点；虚线是安全缓冲 RM ${formatRmCompact(buffer)}。日常花销没有算进去。",
                )
            },
            containerColor = Color.White,
        )
    }

    // One dialog for adding and editing; the edit target decides the kind, adding lets the user pick it.
    val bill = editingBill
    // The targets are copied into vals so the null checks smart-cast. The save and delete lambdas
    // also keep the item they opened with after close() clears the state.
    val income = editingIncome
    // The dialog shows while adding, or while a bill or an income is the edit target.
    if (showAddRecurring || bill != null || income != null) {
        // close resets all three triggers, whichever one opened the dialog.
        val close = { showAddRecurring = false; editingBill = null; editingIncome = null }
        // The name, amount and day are seeded from the target, or left blank for a new item.
        // active falls back to true.
        RecurringDialog(
            kind = if (income != null) RecurringKind.INCOME else RecurringKind.BILL,
            editing = bill != null || income != null,
            name = bill?.name ?: income?.name ?: "",
            amount = bill?.amount ?: income?.amount,
            dayOfMonth = bill?.dayOfMonth ?: income?.dayOfMonth,
            active = bill?.active ?: income?.active ?: true,
            onDismiss = close,
            onSave = { kind, n, a, d, on ->
                scope.launch {
                    // An edit target takes precedence over the chosen kind, so the kind only
                    // decides the table when adding.
                    when {
                        bill != null -> billDao.update(bill.copy(name = n, amount = a, dayOfMonth = d, active = on))
                        income != null -> incomeDao.update(income.copy(name = n, amount = a, dayOfMonth = d, active = on))
                        // New rows take the current time as createdAt, and id and active are left
                        // to the entity's defaults.
                        kind == RecurringKind.BILL -> billDao.insert(BillEntity(name = n, amount = a, dayOfMonth = d, createdAt = System.currentTimeMillis()))
                        else -> incomeDao.insert(IncomeEntity(name = n, amount = a, dayOfMonth = d, createdAt = System.currentTimeMillis()))
                    }
                }
                close()
            },
            onDelete = if (bill == null && income == null) null else {
                {
                    // The delete is launched and the dialog closed at once without waiting for
                    // Room. The row disappears when the flows emit. While adding, onDelete is
                    // null, so no delete action exists.
                    scope.launch {
                        if (bill != null) billDao.delete(bill)
                        if (income != null) incomeDao.delete(income)
                    }
                    close()
                }
            },
        )
    }
}

/** Tab title. */
@Composable
private fun FutureHeader(animationsEnabled: Boolean, days: Int) {
    // Stagger slot 0 brings the title in first. The coming-up card uses slot 2.
    StaggeredIn(index = 0, animationsEnabled = animationsEnabled) {
        Column(Modifier.padding(start = 24.dp, top = 24.dp, end = 24.dp)) {
            Eyebrow("余额预测")
            Text(
                "未来 $days 天",
                modifier = Modifier.padding(top = 6.dp),
                color = ink,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.ExtraBold, fontFamily = nunitoFamily),
            )
        }
    }
}

/**
 * The forecast hero: the lowest projected balance over a line chart that marks the low point and
 * every bill and income day. A picked day ([replaySignal], repeated picks bump [replayNonce])
 * replays the draw-on and marks that day.
 */
@Composable
internal fun ForecastHero(
    points: List<DayPoint>,
    balance: Double,
    buffer: Double,
    replaySignal: LocalDate?,
    replayNonce: Int,
    animationsEnabled: Boolean,
    onTap: () -> Unit,
) {
    // The first of equal lows wins.
    val lowIndex = points.indices.minByOrNull { points[it].endBalance }
    // low is null only for an empty forecast, which leaves a dash in the headline and skips the
    // date and buffer lines.
    val low = lowIndex?.let { points[it] }
    // belowBuffer sets the danger colour of the headline, the message and the low-point ring. A
    // low exactly equal to the buffer counts as not below.
    val belowBuffer = low != null && low.endBalance < buffer
    // One dot per day and direction: a day with a bill and an income gets both.
    val dots = remember(points) {
        // Each event's sign gives its direction, and distinct collapses several bills on one day
        // into one dot. For example, two bills and a salary on one day yield one ink dot and one
        // green dot.
        points.flatMapIndexed { i, p -> p.events.map { it.amount > 0 }.distinct().map { ChartDot(i, p.date, it) } }
    }
    // picked is null when no day is picked or when the picked date falls outside the forecast.
    val picked = points.indexOfFirst { it.date == replaySignal }.takeIf { it >= 0 }
    // With animations off, all three progress values start at 1, so the first frame already shows
    // the complete chart.
    val lineT = remember { Animatable(if (animationsEnabled) 0f else 1f) }
    val areaT = remember { Animatable(if (animationsEnabled) 0f else 1f) }
    val lowPop = remember { Animatable(if (animationsEnabled) 0f else 1f) }
    // The effect restarts on every new pick, every nonce bump and every animation toggle. Snapping
    // to 0 first makes each replay draw in from the left again.
    LaunchedEffect(replaySignal, replayNonce, animationsEnabled) {
        if (!animationsEnabled) {
            lineT.snapTo(1f); areaT.snapTo(1f); lowPop.snapTo(1f)
        } else {
            lineT.snapTo(0f); areaT.snapTo(0f); lowPop.snapTo(0f)
            // The line and the area run in child coroutines side by side, while the low-point pop
            // runs in the effect itself.
            launch { animateLine(lineT) }
            launch { animateArea(areaT) }
            animateLowPop(lowPop)
        }
    }
    // A tap anywhere on the card calls onTap, with a haptic from tapHaptic.
    LipCard(
        Modifier
            .padding(start = 20.dp, end = 20.dp, top = 12.dp)
            .fillMaxWidth()
            .tapHaptic()
            .clickable(onClick = onTap),
    ) {
        Column(Modifier.padding(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Eyebrow("最低点", Modifier.weight(1f))
                Icon(AppIcons.Info, "说明", Modifier.size(16.dp), tint = muted)
            }
            Text(
                low?.let { formatRmWhole(it.endBalance) } ?: "—",
                modifier = Modifier.padding(top = 6.dp),
                color = if (belowBuffer) danger else ink,
                style = bigNumberStyle(MaterialTheme.typography.headlineLarge.copy(fontFamily = nunitoFamily)),
            )
            if (low != null) {
                Text(
                    "${monthDay(low.date)} · 现在 RM ${formatRm(balance)}",
                    color = muted,
                    style = MaterialTheme.typography.bodySmall.merge(tabularStyle),
                )
                Text(
                    if (belowBuffer) "会跌破安全缓冲 RM ${formatRmCompact(buffer)}" else "一直高于安全缓冲 RM ${formatRmCompact(buffer)}",
                    modifier = Modifier.padding(top = 4.dp),
                    color = if (belowBuffer) danger else green900,
                    style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold),
                )
            }
            Canvas(Modifier.padding(top = 14.dp).fillMaxWidth().height(110.dp)) {
                // A line needs two points, so a shorter forecast leaves the chart area blank while
                // the text above still shows.
                if (points.size < 2) return@Canvas
                val values = points.map { it.endBalance }
                val lo = values.min()
                val hi = values.max()
                // A flat forecast gets a unit span, so the line sits on the top edge instead of dividing by zero.
                val span = (hi - lo).takeIf { it > 0.0 } ?: 1.0
                // pad keeps the highest and lowest points, and their dots, off the top and bottom
                // edges.
                val pad = 8.dp.toPx()
                // x spreads the days evenly from the left edge to the right edge. The size check
                // above keeps the divisor at 1 or more.
                fun x(i: Int) = size.width * i / (points.size - 1)
                // y maps hi to the top pad and lo to the bottom pad. For example, with lo 100, hi
                // 300, a 110 px height and an 8 px pad, the value 200 lands at 8 + 0.5 × 94 = 55
                // px.
                fun y(v: Double) = pad + ((hi - v) / span).toFloat() * (size.height - 2 * pad)
                val line = Path().apply {
                    values.forEachIndexed { i, v -> if (i == 0) moveTo(x(i), y(v)) else lineTo(x(i), y(v)) }
                }
                // The area repeats the line, drops to the bottom-right and bottom-left corners and
                // closes, filling everything under the line.
                val area = Path().apply {
                    addPath(line)
                    lineTo(size.width, size.height)
                    lineTo(0f, size.height)
                    close()
                }
                // The buffer line shows only when it falls inside the drawn range.
                if (buffer in lo..hi) {
                    // The range check keeps y(buffer) between the pads, so the dashed line never
                    // leaves the chart.
                    drawLine(
                        faint, Offset(0f, y(buffer)), Offset(size.width, y(buffer)), 1.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 5.dp.toPx())),
                    )
                }
                // The pick marker is a full-height hairline, drawn before the line so the line and
                // dots sit on top.
                picked?.let { drawLine(hairline, Offset(x(it), 0f), Offset(x(it), size.height), 1.5.dp.toPx()) }
                // The line, its tint and its dots are revealed left to right as lineT runs.
                clipRect(right = size.width * lineT.value) {
                    // The tint fades in to 10% alpha with areaT, while the clip reveals it with
                    // lineT.
                    drawPath(area, green900.copy(alpha = 0.10f * areaT.value))
                    drawPath(line, green900, style = Stroke(2.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
                    // Each dot sits on the line at its day's end balance: a white halo first, then
                    // a green dot for income or an ink dot for a bill.
                    dots.forEach { d ->
                        val c = Offset(x(d.index), y(values[d.index]))
                        drawCircle(Color.White, 4.5.dp.toPx(), c)
                        drawCircle(if (d.income) leaf else ink, 3.dp.toPx(), c)
                    }
                }
                // The ring is drawn outside the clip, so only lowPop controls it and it can appear
                // before the line reaches it. Its radius grows from 0 to 7 dp.
                if (lowIndex != null) {
                    drawCircle(
                        if (belowBuffer) danger else green900, 7.dp.toPx() * lowPop.value,
                        Offset(x(lowIndex), y(values[lowIndex])), style = Stroke(2.dp.toPx()),
                    )
                }
            }
            // A picked day also shows its date and end balance under the chart.
            picked?.let { i ->
                Text(
                    "${monthDay(points[i].date)} 余额 RM ${formatRm(points[i].endBalance)}",
                    modifier = Modifier.padding(top = 8.dp),
                    color = ink,
                    style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold).merge(tabularStyle),
                )
            }
        }
    }
}

/**
 * Dated events ahead, each with the balance after it (tap picks its day), then the monthly bills
 * and incomes (tap edits) with an add button.
 */
@Composable
internal fun ComingUpCard(
    points: List<DayPoint>,
    today: LocalDate,
    bills: List<BillEntity>,
    incomes: List<IncomeEntity>,
    animationsEnabled: Boolean,
    onSelectDay: (LocalDate) -> Unit,
    onEditBill: (BillEntity) -> Unit,
    onEditIncome: (IncomeEntity) -> Unit,
    onAddRecurring: () -> Unit,
) {
    // The list is keyed on points only. today is read per row, so a new date alone relabels the
    // rows without rebuilding the list.
    val events = remember(points) {
        points.flatMap { p ->
            // Start from the day's opening balance so each event shows the balance right after it.
            var after = p.endBalance - p.events.sumOf { it.amount }
            // For example, an end balance of 900 with a -300 bill then a +1000 income opens at
            // 200. The rows then show -100 and 900, and the last event of a day always lands on
            // its end balance.
            p.events.map { e -> after += e.amount; ComingUpEvent(p.date, e, after) }
        }
    }
    StaggeredIn(index = 2, animationsEnabled = animationsEnabled) {
        LipCard(Modifier.padding(start = 20.dp, end = 20.dp, top = 14.dp).fillMaxWidth()) {
            Column(Modifier.padding(horizontal = 18.dp, vertical = 14.dp)) {
                Eyebrow("接下来")
                if (events.isEmpty()) FutureHint("${points.size} 天内没有账单或收入。")
                events.forEach { e ->
                    val days = ChronoUnit.DAYS.between(today, e.date)
                    val whenText = when (days) {
                        0L -> "今天"
                        1L -> "明天"
                        else -> monthDay(e.date)
                    }
                    // Event rows are always drawn active. Only monthly items can be dimmed.
                    FutureRow(
                        visual = kindVisual(kindOf(e.event)),
                        title = e.event.label,
                        subtitle = "$whenText · 之后 RM ${formatRm(e.afterBalance)}",
                        amount = e.event.amount,
                        active = true,
                        animationsEnabled = animationsEnabled,
                        onClick = { onSelectDay(e.date) },
                    )
                }
                HorizontalDivider(Modifier.padding(vertical = 8.dp), thickness = 1.dp, color = hairline)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Eyebrow("每月固定", Modifier.weight(1f))
                    AddCircleButton(onClick = onAddRecurring, contentDescription = "添加账单或收入")
                }
                if (bills.isEmpty() && incomes.isEmpty()) FutureHint("加上工资、房租和订阅，预测才准。")
                // Incomes are listed before bills, and each monthly item is dimmed through its own
                // active flag.
                incomes.forEach { income ->
                    FutureRow(
                        kindVisual(EventKind.INCOME), income.name, recurringSubtitle(income.dayOfMonth, income.active),
                        income.amount, income.active, animationsEnabled,
                    ) { onEditIncome(income) }
                }
                bills.forEach { bill ->
                    FutureRow(
                        kindVisual(kindOf(DayEvent(bill.name, -bill.amount))), bill.name,
                        recurringSubtitle(bill.dayOfMonth, bill.active), -bill.amount, bill.active, animationsEnabled,
                    ) { onEditBill(bill) }
                }
            }
        }
    }
}

/**
 * For example, day 15 switched off gives 每月 15 号 · 已关闭.
 */
private fun recurringSubtitle(dayOfMonth: Int, active: Boolean) =
    "每月 $dayOfMonth 号" + if (active) "" else " · 已关闭"

/** One row: kind chip, title over subtitle, signed amount. Switched-off items are dimmed. */
@Composable
private fun FutureRow(
    visual: CategoryVisual,
    title: String,
    subtitle: String,
    amount: Double,
    active: Boolean,
    animationsEnabled: Boolean,
    onClick: () -> Unit,
) {
    // A separate interaction source lets pressScale react to presses while the default ripple is
    // turned off.
    val interaction = remember { MutableInteractionSource() }
    // Switched-off items are drawn at 45% opacity but stay tappable, so they can be edited and
    // switched back on.
    Row(
        Modifier
            .fillMaxWidth()
            .tapHaptic()
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .pressScale(interaction, animationsEnabled)
            .alpha(if (active) 1f else 0.45f)
            .padding(vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(11.dp),
    ) {
        CategoryChip(visual, 32.dp, 15.dp)
        Column(Modifier.weight(1f)) {
            Text(title, color = ink, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold, fontSize = 13.5.sp), maxLines = 1)
            Text(
                subtitle,
                modifier = Modifier.padding(top = 2.dp),
                color = muted,
                style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold, fontSize = 10.5.sp).merge(tabularStyle),
            )
        }
        // A positive amount gets a plus sign in leaf. Zero or a negative amount gets a minus sign
        // in ink, followed by the absolute value.
        Text(
            (if (amount > 0) "+RM " else "−RM ") + formatRm(kotlin.math.abs(amount)),
            color = if (amount > 0) leaf else ink,
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.ExtraBold, fontSize = 14.sp).merge(tabularStyle),
        )
    }
}

@Composable
private fun FutureHint(text: String) {
    Text(
        text,
        modifier = Modifier.padding(vertical = 10.dp),
        color = faint,
        style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold),
    )
}

/**
 * Month and day without padding, for example 3月7日.
 */
private fun monthDay(date: LocalDate) = "${date.monthValue}月${date.dayOfMonth}日"

// Words in a bill's name that mark it as housing.
private val housingWords = listOf("房租", "租金", "房贷", "rent", "sewa")

/** Income is money in; a bill is a subscription when a seed rule files it there, housing by its name, else a plain bill. */
private fun kindOf(event: DayEvent): EventKind = when {
    // The checks run in order, so any positive amount is income, and a bill that the seed rules
    // file under subscriptions stays a subscription even if its name has a housing word.
    event.amount > 0 -> EventKind.INCOME
    CategoryEngine.classify(event.label, CategoryEngine.SEED_RULES) == Category.SUBSCRIPTIONS.name -> EventKind.SUBSCRIPTION
    // This is a case-insensitive substring test, so a name such as Monthly RENT also matches.
    housingWords.any { event.label.contains(it, ignoreCase = true) } -> EventKind.HOUSING
    else -> EventKind.BILL
}

/**
 * Subscriptions and plain bills reuse the category visuals, while income and housing get their own
 * colours and icons.
 */
private fun kindVisual(kind: EventKind): CategoryVisual = when (kind) {
    EventKind.INCOME -> CategoryVisual(green100, AppIcons.Banknote, green900)
    EventKind.SUBSCRIPTION -> categoryVisual("SUBSCRIPTIONS")
    EventKind.HOUSING -> CategoryVisual(pastelPeach, AppIcons.Key, foodInk)
    EventKind.BILL -> categoryVisual("BILLS_UTILITIES")
}

/**
 * Add or edit one bill or income. [kind] picks which; only a new item lets the user switch it.
 * Editing adds the on/off switch and delete.
 */
@Composable
private fun RecurringDialog(
    kind: RecurringKind,
    editing: Boolean,
    name: String,
    amount: Double?,
    dayOfMonth: Int?,
    active: Boolean,
    onDismiss: () -> Unit,
    onSave: (RecurringKind, String, Double, Int, Boolean) -> Unit,
    onDelete: (() -> Unit)?,
) {
    // remember has no keys, so the fields are seeded once from the arguments, and later argument
    // changes never overwrite what the user typed.
    var kindNow by remember { mutableStateOf(kind) }
    var nameText by remember { mutableStateOf(name) }
    // A stored amount appears through Double.toString, for example 45.0 for 45.
    var amountText by remember { mutableStateOf(amount?.toString() ?: "") }
    var dayText by remember { mutableStateOf(dayOfMonth?.toString() ?: "") }
    var on by remember { mutableStateOf(active) }
    var amountError by remember { mutableStateOf(false) }
    var dayError by remember { mutableStateOf(false) }
    val label = if (kindNow == RecurringKind.BILL) "账单" else "收入"

    // Save checks all fields at once. The amount must parse as a number above 0 and the day as a
    // whole number from 1 to 31, and each failure flags its own field. onSave runs only when both
    // pass and the trimmed name is not blank. For example, 12.50 and 31 pass, while 0 or 32 flag
    // errors.
    FormDialog(
        title = (if (editing) "编辑" else "添加") + label,
        onDismiss = onDismiss,
        onSave = {
            val n = nameText.trim()
            val a = amountText.trim().toDoubleOrNull()?.takeIf { it > 0 }
            val d = dayText.trim().toIntOrNull()?.takeIf { it in 1..31 }
            amountError = a == null
            dayError = d == null
            // A blank name keeps the dialog open and shows no message, as in the goal dialog.
            if (n.isNotEmpty() && a != null && d != null) onSave(kindNow, n, a, d, on)
        },
        onDelete = onDelete,
    ) {
        // Only a new item shows the kind pills. When editing, kindNow stays at the kind passed in.
        if (!editing) {
            Row(Modifier.padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SegPill("账单", kindNow == RecurringKind.BILL, { kindNow = RecurringKind.BILL })
                SegPill("收入", kindNow == RecurringKind.INCOME, { kindNow = RecurringKind.INCOME })
            }
        }
        FormTextField(value = nameText, onValueChange = { nameText = it }, label = "名字")
        Spacer(Modifier.height(10.dp))
        // Typing clears this field's error flag, so the message disappears as soon as the user
        // edits the field.
        FormTextField(
            value = amountText,
            onValueChange = { amountText = it; amountError = false },
            label = "每月金额 (RM)",
            keyboardType = KeyboardType.Decimal,
            isError = amountError,
        )
        if (amountError) FieldError("金额要是大于 0 的数字")
        Spacer(Modifier.height(10.dp))
        FormTextField(
            value = dayText,
            onValueChange = { dayText = it; dayError = false },
            label = "每月几号 (1–31)",
            keyboardType = KeyboardType.Number,
            isError = dayError,
        )
        if (dayError) FieldError("几号要在 1 到 31 之间")
        // The switch shows only when editing. A new item saves with the active value passed in,
        // which FutureScreen sets to true when adding.
        if (editing) {
            Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("启用", Modifier.weight(1f), color = ink, style = MaterialTheme.typography.bodyMedium)
                MoneySwitch(on) { on = it }
            }
        }
    }
}

@Composable
private fun FieldError(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = danger, modifier = Modifier.padding(top = 6.dp))
}
