package app.garsavik.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.garsavik.ui.components.ChunkyButton
import app.garsavik.ui.components.FormTextField
import app.garsavik.ui.theme.danger
import app.garsavik.ui.theme.green100
import app.garsavik.ui.theme.green900
import app.garsavik.ui.theme.ink
import app.garsavik.ui.theme.muted
import app.garsavik.ui.theme.nunitoFamily

/**
 * Quick-deposit sheet for a target goal. Preset chips + manual input, capped by
 * [maxDeposit] (balance − safety buffer − already saved). Passes the chosen amount to [onConfirm].
 */
@Composable
private fun DepositSheet(
    goalName: String,
    maxDeposit: Double,
    onDismiss: () -> Unit,
    onConfirm: (Double) -> Unit,
) {
    var manualText by remember { mutableStateOf("") }
    // Amount chosen by tapping a chip; cleared when the user types an amount.
    var picked by remember { mutableStateOf<Double?>(null) }
    // Any typed text clears picked, so text that fails to parse gives an amount of 0.0, not the
    // earlier chip.
    val typed = manualText.toDoubleOrNull()
    // Typed text takes priority over a chip, and with neither the amount is 0.0.
    val amount = typed ?: picked ?: 0.0
    // The 0.005 margin is half a sen, so amounts that round to the cap still pass. With maxDeposit
    // 49.996, typing 50 is allowed because 50 ≤ 50.001.
    val overLimit = amount > maxDeposit + 0.005
    // Zero, negative or sub-half-sen amounts cannot be saved, but only amounts over the cap show
    // the error.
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
                presets.forEachIndexed { idx, p ->
                    val isAll = idx == 3
                    // A chip above the cap is disabled. When maxDeposit is 0.005 or less, "全部" is
                    // disabled too.
                    val enabled = p <= maxDeposit + 0.005 && p > 0.005
                    // A chip is highlighted only while the text field is blank, since typing
                    // overrides the pick.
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
            FormTextField(
                value = manualText,
                onValueChange = { manualText = it; picked = null },
                label = "手输金额 (RM)",
                keyboardType = KeyboardType.Decimal,
                isError = overLimit,
            )

            if (overLimit) {
                Text(
                    text = "超过上限——现在最多能存 RM ${formatRm(maxDeposit)}",
                    style = MaterialTheme.typography.bodySmall.merge(tabularStyle),
                    color = danger,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }

            // The button stays clickable when canSave is false. The click is ignored, and the
            // label shows 0 instead of an invalid amount.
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
