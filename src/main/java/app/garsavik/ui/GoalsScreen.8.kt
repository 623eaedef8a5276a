package app.garsavik.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.garsavik.data.GoalEntity
import app.garsavik.ui.components.FormDialog
import app.garsavik.ui.components.FormTextField
import app.garsavik.ui.theme.danger
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

private val deadlineFmt = DateTimeFormatter.ofPattern("d/M/yyyy", Locale.US)

@Composable
private fun GoalDialog(
    initial: GoalEntity?,
    allocatable: Double,
    onDismiss: () -> Unit,
    onSave: (String, Double?, Double?, Double?, LocalDate?) -> Unit,
    onDelete: (() -> Unit)? = null
) {
    var name by remember { mutableStateOf(initial?.name ?: "") }
    // A stored zero shows as an empty field, so saving it unchanged passes null rather than 0.0,
    // because "" does not parse to a number.
    var target by remember { mutableStateOf(initial?.targetAmount?.takeIf { it != 0.0 }?.toString() ?: "") }
    var saved by remember { mutableStateOf(initial?.savedAmount?.takeIf { it != 0.0 }?.toString() ?: "") }
    var monthly by remember { mutableStateOf(initial?.monthlyContribution?.takeIf { it != 0.0 }?.toString() ?: "") }
    // Deadlines are stored as epoch days and shown as day/month/year.
    var deadline by remember { mutableStateOf(initial?.deadline?.let { LocalDate.ofEpochDay(it).format(deadlineFmt) } ?: "") }
    var deadlineError by remember { mutableStateOf(false) }
    var savedLimit by remember { mutableStateOf<Double?>(null) } // highest allowed saved amount, shown as an error; null when none
    val alreadySaved = initial?.savedAmount ?: 0.0

    FormDialog(
        title = if (initial == null) "新增目标" else "编辑目标",
        onDismiss = onDismiss,
        onConfirm = {
            val n = name.trim()
            val t = target.toDoubleOrNull()
            val s = saved.toDoubleOrNull()
            val m = monthly.toDoubleOrNull()
            val dl = deadline.trim().let { d ->
                if (d.isEmpty()) null else runCatching {
                    // Parsing accepts one- or two-digit day and month, as in "8/1/2026" or
                    // "18/12/2026". On failure it flags the error and returns without saving.
                    LocalDate.parse(d, DateTimeFormatter.ofPattern("d/M/yyyy", Locale.US))
                }.getOrElse { deadlineError = true; return@FormDialog }
            }
            when {
                // A blank name keeps the dialog open and shows no message.
                n.isEmpty() -> Unit
                // Only the increase over what is already saved counts against allocatable: with
                // 200 saved and 300 allocatable, entering 600 adds 400, which exceeds 300, so the
                // dialog stays open and shows the limit instead of saving.
                s != null && s - alreadySaved > allocatable -> savedLimit = allocatable
                else -> onSave(n, t, s, m, dl)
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
        // Any edit clears the limit error until the next confirm.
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
