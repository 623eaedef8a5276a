package app.garsavik.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garsavik.engine.GuyKind
import app.garsavik.ui.components.LipCard
import app.garsavik.ui.components.dexSeries
import app.garsavik.ui.theme.cardLine
import app.garsavik.ui.theme.cardLip
import app.garsavik.ui.theme.green900
import app.garsavik.ui.theme.ink
import app.garsavik.ui.theme.muted

/**
 * Every cell gets the same wilted and animationsEnabled values, and a click reports that cell's
 * kind.
 */
@Composable
private fun DexWallCard(
    counts: Map<GuyKind, Int>,
    found: Int,
    total: Int,
    wilted: Boolean,
    animationsEnabled: Boolean,
    onKindClick: (GuyKind) -> Unit,
) {
    LipCard(
        modifier = Modifier.padding(start = 20.dp, top = 14.dp, end = 20.dp).fillMaxWidth(),
        fill = Color.White,
        lip = cardLip,
        lipDepth = 3.dp,
        radius = 22.dp,
        border = cardLine,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 14.dp, top = 14.dp, end = 14.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Weight 1f takes the leftover width, which pins the found/total counter to the right
            // edge.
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
            // Rows of three, in dexSeries order. With 8 kinds the rows hold 3, 3 and 2, so the
            // last row gets one Spacer below.
            dexSeries.chunked(3).forEach { rowKinds ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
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
