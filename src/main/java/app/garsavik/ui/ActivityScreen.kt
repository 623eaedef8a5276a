package app.garsavik.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.garsavik.AppContainer
import app.garsavik.categorize.CategoryEngine
import app.garsavik.data.Status
import app.garsavik.data.TransactionEntity
import app.garsavik.parse.Direction
import app.garsavik.ui.components.CategoryChip
import app.garsavik.ui.components.Eyebrow
import app.garsavik.ui.components.StaggeredIn
import app.garsavik.ui.components.categoryVisual
import app.garsavik.ui.components.pressScale
import app.garsavik.ui.components.rememberAnimationsEnabled
import app.garsavik.ui.components.rememberToday
import app.garsavik.ui.components.reviewVisual
import app.garsavik.ui.components.strongEaseOut
import app.garsavik.ui.components.tapHaptic
import app.garsavik.ui.components.transferVisual
import app.garsavik.ui.theme.faint
import app.garsavik.ui.theme.green900
import app.garsavik.ui.theme.hairline
import app.garsavik.ui.theme.ink
import app.garsavik.ui.theme.leaf
import app.garsavik.ui.theme.muted
import app.garsavik.ui.theme.nunitoFamily
import app.garsavik.ui.theme.stoneInk
import app.garsavik.ui.theme.stoneLine

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlin.math.abs

/** Activity tab — header, segmented filters, and a date-grouped transaction list. */
@Composable
fun ActivityScreen(container: AppContainer, onRuleLearned: (String) -> Unit = {}) {
    // Until the first emission arrives, all is empty, so the "no transactions" hint shows briefly
    // even when rows exist.
    val all by container.database.transactionDao()
        .observeAll()
        .collectAsStateWithLifecycle(initialValue = emptyList())
    // Holds the entity as it was when tapped. Later emissions of all never replace it; only a tap
    // or dismissing the sheet changes it.
    var selected by remember { mutableStateOf<TransactionEntity?>(null) }
    // All / To-review segmented filter.
    var filter by remember { mutableStateOf(ActivityFilter.ALL) }
    // Id of a row just reclassified from its detail sheet; it flashes once where it lands.
    var flashId by remember { mutableStateOf<Long?>(null) }
    val animations = rememberAnimationsEnabled()
    // Rows are bucketed into days in the device's default zone.
    val zone = ZoneId.systemDefault()
    // Shared live "today" for the relative day labels.
    val todayLive by rememberToday()
    // Count shown on the review filter; same predicate as the filter itself.
    val attentionCount = all.count(::needsAttention)
    // The review count above is always taken from all, so it stays the same whichever filter is
    // active.
    val rows = if (filter == ActivityFilter.REVIEW) all.filter(::needsAttention) else all
    // Groups the visible rows by local day, keeping their order.
    val grouped = remember(rows) {
        // groupBy keeps first-seen order for both days and rows, so the sections follow the order
        // observeAll emits. Each day appears once, which keeps the "day-$day" keys unique.
        rows.groupBy { Instant.ofEpochMilli(it.timestamp).atZone(zone).toLocalDate() }.toList()
    }
    LazyColumn(Modifier.fillMaxSize()) {
        item("header") { ActivityHeader(animations, todayLive) }
        item("filters") {
            ActivityFilters(animations, attentionCount, filter) { filter = it }
        }
        // Separate empty states for "no transactions at all" and "filtered to nothing".
        if (all.isEmpty()) {
            item("empty") { EmptyTransactionsHint() }
        } else if (rows.isEmpty()) {
            item("empty-filter") { EmptyFilterHint() }
        }
        grouped.forEachIndexed { groupIdx, (day, list) ->
            item("day-$day") {
                DayGroup(groupIdx, animations, day, list, todayLive, flashId, { flashId = it }, { selected = it })
            }
        }
        // End line under a non-empty visible list; an unkeyed placeholder otherwise.
        if (rows.isNotEmpty()) item("end") { ListEndHint() }
        else item { ListEndPlaceholder() }
    }

    // Transaction detail sheet — opens when a row in the list is tapped.
    selected?.let { tx ->
        TransactionDetailSheet(
            tx = tx,
            container = container,
            onDismiss = { selected = null },
            onRuleLearned = onRuleLearned,
            onReclassified = { id -> flashId = id },
        )
    }
}

/** Tab title: today's date as the eyebrow over the heading. */
@Composable
internal fun ActivityHeader(animationsEnabled: Boolean, today: LocalDate) {
    StaggeredIn(index = 0, animationsEnabled = animationsEnabled) {
        Column(Modifier.padding(start = 24.dp, top = 24.dp, end = 24.dp)) {
            Eyebrow(today.format(otherDayFmt))
            Text(
                "账本",
                modifier = Modifier.padding(top = 6.dp),
                color = ink,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.ExtraBold, fontFamily = nunitoFamily),
            )
        }
    }
}

/** The All / To-review segmented filter; the review pill carries the review count. */
@Composable
internal fun ActivityFilters(
    animationsEnabled: Boolean,
    reviewCount: Int,
    filter: ActivityFilter,
    onFilter: (ActivityFilter) -> Unit,
) {
    StaggeredIn(index = 1, animationsEnabled = animationsEnabled) {
        Row(
            Modifier.padding(start = 24.dp, top = 14.dp, end = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SegPill("全部", filter == ActivityFilter.ALL, { onFilter(ActivityFilter.ALL) })
            SegPill("待分类", filter == ActivityFilter.REVIEW, { onFilter(ActivityFilter.REVIEW) }, count = reviewCount)
        }
    }
}

@Composable
internal fun EmptyTransactionsHint() = ListHint("还没有交易。TNG 的付款通知到了，会自动记在这里。")

@Composable
internal fun EmptyFilterHint() = ListHint("都分好类了，没有待分类的交易。")

@Composable
internal fun ListEndHint() = ListHint("— 就这些了 —")

/** Keeps the same bottom room as the end line when there is nothing to end. */
@Composable
internal fun ListEndPlaceholder() = Spacer(Modifier.height(64.dp))

/** A centred muted line in the list. */
@Composable
private fun ListHint(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 24.dp),
        color = faint,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold),
    )
}

/** One labelled pill, with an optional count (the All / To-review filter, and other choices). */
@Composable
internal fun SegPill(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    count: Int? = null,
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.tapHaptic(),
        shape = RoundedCornerShape(999.dp),
        color = if (selected) ink else Color.White,
        border = BorderStroke(1.dp, if (selected) ink else hairline),
    ) {
        Row(
            Modifier.heightIn(min = 36.dp).padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                label,
                style = MaterialTheme.typography.labelSmall.copy(
                    fontWeight = FontWeight.Bold, fontSize = 11.5.sp,
                ),
                color = if (selected) Color.White else muted,
            )
            // Both null and zero hide the number, so an empty review queue shows just the label.
            if (count != null && count > 0) {
                Text(
                    " $count",
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontWeight = FontWeight.SemiBold, fontSize = 11.5.sp,
                    ),
                    color = (if (selected) Color.White else muted).copy(alpha = 0.65f),
                )
            }
        }
    }
}

/** Date group header: relative label + net total. */
@Composable
internal fun DayHeader(day: LocalDate, items: List<TransactionEntity>, today: LocalDate) {
    // Rows awaiting review, ignored rows and internal transfers don't count toward the day total.
    val net = items
        .filter { it.status != Status.NEEDS_REVIEW && it.status != Status.IGNORED && !it.internalTransfer }
        .sumOf { if (it.direction == Direction.IN) it.amount else -it.amount }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 24.dp, top = 16.dp, end = 24.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Text(
            dayLabel(day, today).uppercase(Locale.US),
            modifier = Modifier.weight(1f),
            color = muted,
            style = MaterialTheme.typography.labelSmall.copy(
                fontWeight = FontWeight.ExtraBold, fontSize = 10.sp, letterSpacing = 1.sp,
            ),
        )
        // A zero total shows as "+RM 0…". The negative branch uses a true minus sign, not a
        // hyphen, to match the row amounts.
        Text(
            (if (net >= 0) "+RM " else "−RM ") + formatRm(abs(net)),
            color = faint,
            style = MaterialTheme.typography.labelSmall
                .copy(fontWeight = FontWeight.Bold, fontSize = 10.5.sp)
                .merge(tabularStyle),
        )
    }
}

/** One transaction: category chip + merchant/category + signed amount. */
@Composable
internal fun TransactionRow(
    tx: TransactionEntity,
    flash: Boolean,
    animationsEnabled: Boolean,
    onFlashDone: () -> Unit,
    onClick: () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val ignored = tx.status == Status.IGNORED
    val review = needsAttention(tx)
    // The landing pulse: a one-shot green wash drawn behind the row.
    val landingAlpha = remember { Animatable(0f) }
    // onFlashDone runs only after the full 800 ms fade completes. If flash or animationsEnabled
    // changes mid-fade, the coroutine is cancelled before it reaches that call.
    LaunchedEffect(flash, animationsEnabled) {
        if (flash && animationsEnabled) {
            // Snapping to full first makes every pulse start at its peak, even if an earlier run
            // stopped partway.
            landingAlpha.snapTo(1f)
            landingAlpha.animateTo(0f, tween(800, easing = strongEaseOut))
            onFlashDone()
        }
    }
    Row(
        Modifier
            .fillMaxWidth()
            .drawBehind {
                if (landingAlpha.value > 0f) {
                    // The wash peaks at 8% green and fades to nothing. Because drawBehind sits
                    // outside alpha, the wash isn't dimmed on ignored rows, and because it sits
                    // outside padding, it covers the padded area too.
                    drawRect(green900.copy(alpha = 0.08f * landingAlpha.value))
                }
            }
            .tapHaptic()
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .pressScale(interaction, animationsEnabled)
            // ignored rows are dimmed to 45%
            .alpha(if (ignored) 0.45f else 1f)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(11.dp),
    ) {
        // Internal transfers get the transfer chip, rows needing attention the review chip.
        val visual = when {
            // Order matters: a transfer gets the transfer chip even when it is NEEDS_REVIEW. An
            // ignored row with no category falls through to the review chip via the fallback.
            tx.internalTransfer -> transferVisual
            review -> reviewVisual
            else -> tx.category?.let { categoryVisual(it) } ?: reviewVisual
        }
        CategoryChip(visual, 32.dp, 15.dp)
        Column(Modifier.weight(1f)) {
            Text(
                tx.merchant,
                color = if (tx.internalTransfer) muted else ink,
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontWeight = FontWeight.Bold, fontSize = 13.5.sp,
                ),
                maxLines = 1,
            )
            // Second line: tap-to-classify prompt, internal-transfer note, or category name.
            Row(
                Modifier.padding(top = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                when {
                    // This branch comes first, so a transfer still marked NEEDS_REVIEW shows the
                    // prompt text here while its chip shows the transfer visual.
                    review && !ignored -> {
                        // Neutral dot plus a dashed-underlined "点按分类" prompt.
                        Box(Modifier.size(6.dp).background(stoneLine, RoundedCornerShape(999.dp)))
                        Text(
                            "点按分类",
                            modifier = Modifier.dashedUnderline(stoneLine),
                            color = stoneInk,
                            style = MaterialTheme.typography.bodySmall.copy(
                                fontWeight = FontWeight.SemiBold, fontSize = 10.5.sp,
                            ),
                        )
                    }
                    tx.internalTransfer -> {
                        Text(
                            "内部转账 · 不计入",
                            color = muted,
                            style = MaterialTheme.typography.bodySmall.copy(
                                fontWeight = FontWeight.SemiBold, fontSize = 10.5.sp,
                            ),
                        )
                    }
                    else -> Text(
                        buildString {
                            // "其他" covers both a null category and a category whose display name
                            // comes back null.
                            append(CategoryEngine.displayNameOf(tx.category) ?: "其他")
                            if (ignored) append(" · 已忽略")
                        },
                        color = muted,
                        style = MaterialTheme.typography.bodySmall.copy(
                            fontWeight = FontWeight.SemiBold, fontSize = 10.5.sp,
                        ),
                    )
                }
            }
        }
        // Internal transfers keep their sign but are shown in faint rather than leaf/ink.
        val (amountText, amountColor) = when {
            // Transfers keep their sign but always use the faint color, whatever the direction.
            tx.internalTransfer ->
                (if (tx.direction == Direction.IN) "+RM " else "−RM ") + formatRm(tx.amount) to faint
            tx.direction == Direction.IN -> "+RM " + formatRm(tx.amount) to leaf
            else -> "−RM " + formatRm(tx.amount) to ink
        }
        Text(
            amountText,
            color = amountColor,
            // tabular figures so the amounts line up down the list
            style = MaterialTheme.typography.bodyMedium
                .copy(fontWeight = FontWeight.ExtraBold, fontSize = 14.sp)
                .merge(tabularStyle),
        )
    }
}

/** Draws a 1dp dashed line along the bottom edge, marking an inline tap target. */
private fun Modifier.dashedUnderline(color: Color): Modifier =
    drawBehind {
        // The 1dp stroke is centred on y, so it spans from 1.5dp to 0.5dp above the bottom edge
        // and stays inside the bounds. The dash pattern is 3dp on, 2.5dp off.
        val y = size.height - 1.dp.toPx()
        drawLine(
            color = color,
            start = Offset(0f, y),
            end = Offset(size.width, y),
            strokeWidth = 1.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 2.5.dp.toPx())),
        )
    }

// ─── Helpers: date buckets ───────────────────────────────────────────────────
/** Format for days other than today and yesterday. */
private val otherDayFmt = DateTimeFormatter.ofPattern("M月d日", Locale.US)

/** Relative date-group label against today (today/yesterday/other). */
private fun dayLabel(day: LocalDate, today: LocalDate): String = when {
    day == today -> "今天"
    // minusDays handles month and year boundaries, so the first of a month still labels the last
    // day of the previous month as "昨天".
    day == today.minusDays(1) -> "昨天"
    else -> day.format(otherDayFmt)
}

/** A row that needs review: marked NEEDS_REVIEW, or uncategorised and neither an
 * internal transfer nor ignored. Same predicate drives the row's prompt, the review
 * filter and its count. */
private fun needsAttention(tx: TransactionEntity): Boolean =
    tx.status == Status.NEEDS_REVIEW ||
    (tx.category == null && !tx.internalTransfer && tx.status != Status.IGNORED)
