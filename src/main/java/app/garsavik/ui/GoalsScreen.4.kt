package app.garsavik.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garsavik.ui.components.dashedBorder
import app.garsavik.ui.components.tapHaptic
import app.garsavik.ui.theme.faint
import app.garsavik.ui.theme.stoneLine

// Dashed placeholder card shown when no goal exists yet; tapping it starts goal creation.
@Composable
private fun EmptyGoalCard(onClick: () -> Unit) {
    // Remembered so the same source survives recomposition; with indication = null, taps show no
    // ripple.
    val source = remember { MutableInteractionSource() }
    // Order matters: the first padding is the outer margin, so border, clip and tap area cover
    // only the card. Clip matches the 22.dp border radius so the tap area follows the rounded
    // shape, and the last padding is inside, so the whole card is tappable.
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
