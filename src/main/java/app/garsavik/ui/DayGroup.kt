/*
 * Shows one day's transactions inside a lazy list as a header above a rounded card of rows. The
 * whole group animates in by its list position. Flash state and row taps are passed up to the
 * caller through callbacks.
 */
package app.garsavik.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import app.garsavik.data.TransactionEntity
import app.garsavik.ui.components.LipCard
import app.garsavik.ui.components.StaggeredIn
import app.garsavik.ui.theme.cardLine
import app.garsavik.ui.theme.cardLip
import app.garsavik.ui.theme.hairline

import java.time.LocalDate

/**
 * Being an extension on LazyItemScope, this must be called from inside a lazy list item. It only
 * reads flashId and reports changes through onFlashId.
 */
@Composable
internal fun LazyItemScope.DayGroup(
    index: Int,
    animationsEnabled: Boolean,
    day: LocalDate,
    itemsOfDay: List<TransactionEntity>,
    today: LocalDate,
    flashId: Long?,
    onFlashId: (Long?) -> Unit,
    onSelect: (TransactionEntity) -> Unit,
) {
    // The stagger index is the group index plus two, so group 0 animates as position 2.
    StaggeredIn(index = index + 2, animationsEnabled = animationsEnabled) {
        Column {
            DayHeader(day, itemsOfDay, today)
            LipCard(
                modifier = Modifier.padding(start = 24.dp, top = 8.dp, end = 24.dp).fillMaxWidth(),
                color = Color.White, border = cardLine, lipColor = cardLip,
                corner = 22.dp, lip = 3.dp,
            ) {
                // The clip comes before the padding, so the rounded clip covers the padded area
                // too.
                Column(Modifier.clip(RoundedCornerShape(20.dp)).padding(vertical = 6.dp, horizontal = 16.dp)) {
                    // Only the row whose id equals flashId flashes; its onFlashDone clears flashId
                    // for every row, and tapping a row hands it to onSelect.
                    itemsOfDay.forEachIndexed { idx, tx ->
                        TransactionRow(
                            tx,
                            flash = flashId == tx.id,
                            animationsEnabled = animationsEnabled,
                            onFlashDone = { onFlashId(null) },
                            onClick = { onSelect(tx) },
                        )
                        // Dividers go only between rows: three rows (lastIndex 2) get dividers
                        // after rows 0 and 1, and an empty list draws nothing.
                        if (idx < itemsOfDay.lastIndex) HorizontalDivider(thickness = 1.dp, color = hairline)
                    }
                }
            }
        }
    }
}
