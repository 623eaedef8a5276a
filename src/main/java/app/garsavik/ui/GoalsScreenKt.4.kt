package app.garsavik.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.garsavik.data.GoalEntity
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale
import kotlin.math.min

/**
 * Goal create/edit dialog. onSave fires only when the name is non-blank, the target is positive,
 * any deadline parses, and the saved amount is within budget.
 */
@Composable
private fun GoalDialog(
    existing: GoalEntity?,
    allocatable: Double,
    onDismiss: () -> Unit,
    onSave: (name: String, target: Double, alreadyAside: Double, monthlyInflow: Double, deadline: LocalDate?) -> Unit,
    onDelete: () -> Unit = {}
) {
    // A new goal starts from zero saved, so its ceiling is just allocatable.
    val currentSaved = existing?.alreadySaved ?: 0.0
    // remember has no keys, so these fields keep their values if existing changes while the dialog
    // stays open.
    var name by remember { mutableStateOf(existing?.name ?: "") }
    var target by remember { mutableStateOf(existing?.targetAmount?.let { "%.0f".format(Locale.US, it) } ?: "") }
    var saved by remember { mutableStateOf(if (existing != null) "%.0f".format(Locale.US, existing.alreadySaved) else "0") }
    var monthly by remember { mutableStateOf(if (existing != null) "%.0f".format(Locale.US, existing.monthlyContribution) else "") }
    var deadline by remember { mutableStateOf(existing?.deadline?.toString() ?: "") }
    var deadlineError by remember { mutableStateOf(false) }
    // Вызываем error ПОКАЗ, когда после нажатия "Сохранить" введённая сумма
    // всё ещё > максимально допустимой.
    var savedLimit by remember { mutableStateOf<Double?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (existing == null) "Новая цель" else "Редактировать цель", style = MaterialTheme.typography.titleLarge) },
        text = {
            val scroll = rememberScrollState()
            Column(verticalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.fillMaxWidth().heightIn(max = 520.dp).verticalScroll(scroll)) {
                // Editing any field clears the limit error. deadlineError stays until the next
                // save.
                OutlinedTextField(name, { name = it; savedLimit = null }, label = { Text("Название", style = MaterialTheme.typography.bodyLarge) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(target, { target = it; savedLimit = null }, label = { Text("Нужно всего, ₽", style = MaterialTheme.typography.bodyLarge) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                // On save, the limit is min(currentSaved + allocatable, target). Example: saved
                // 1000, allocatable 500, target 1200 gives 1200, so 1300 is rejected. An amount at
                // or below currentSaved always passes, even over the limit. The 0.005 tolerance
                // absorbs rounding.
                OutlinedTextField(saved, { saved = it; savedLimit = null }, label = { Text("Отложено сейчас, ₽", style = MaterialTheme.typography.bodyLarge) }, singleLine = true, modifier = Modifier.fillMaxWidth(), supportingText = {
                    Text(
                        if (savedLimit != null) "Нельзя ставить больше, чем копится за текущий месяц (≤ ${"%.0f".format(Locale.US, savedLimit)} ₽)."
                        else "Не больше ${"%.0f".format(Locale.US, currentSaved + allocatable)} ₽ — столько вышло с начала месяца.",
                        color = if (savedLimit != null) MaterialTheme.colorScheme.error else Color.Unspecified,
                    )
                })
                OutlinedTextField(monthly, { monthly = it; savedLimit = null }, label = { Text("↳ в месяц…", style = MaterialTheme.typography.bodyLarge) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(deadline, { deadline = it; savedLimit = null }, label = { Text("↳ к…", style = MaterialTheme.typography.bodyLarge) }, singleLine = true, isError = deadlineError,
                    modifier = Modifier.fillMaxWidth(), supportingText = {
                        Text(if (deadlineError) "не понял формат" else "например 01.12.2026 или 2026-12-01",
                            color = if (deadlineError) MaterialTheme.colorScheme.error else Color.Unspecified)
                    })
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val n = name.trim()
                    val t = target.toDoubleOrNull()
                    val s = saved.toDoubleOrNull() ?: 0.0
                    val d = parseDeadline(deadline)
                    deadlineError = deadline.isNotBlank() && d == null
                    val maxSaved = min(currentSaved + allocatable, t ?: (currentSaved + allocatable))
                    val overBudget = s > maxSaved + 0.005 && s > currentSaved + 0.005
                    savedLimit = if (overBudget) maxSaved else null
                    if (n.isNotEmpty() && t != null && t > 0 && !deadlineError && !overBudget)
                        onSave(n, t, s, monthly.toDoubleOrNull() ?: 0.0, d)
                },
                enabled = name.isNotBlank() && (target.toDoubleOrNull() ?: 0.0) > 0,
            ) { Text(if (existing == null) "Добавить" else "Сохранить", style = MaterialTheme.typography.labelLarge) }
        },
        dismissButton = {
            Row {
                // Delete only exists for a saved goal.
                if (existing != null) {
                    TextButton(onClick = onDelete) { Text("Удалить", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelLarge) }
                }
                TextButton(onClick = onDismiss) { Text("Отмена", style = MaterialTheme.typography.labelLarge) }
            }
        }
    )
}

/**
 * Returns null both for blank and for unreadable text. The caller flags an error only when the
 * text is not blank.
 */
private fun parseDeadline(s: String): LocalDate? {
    val t = s.trim(); if (t.isEmpty()) return null
    // yyyy-MM-dd matches LocalDate.toString, so a prefilled deadline parses back. Single-letter d
    // and M accept one- or two-digit day and month.
    val fmts = listOf("d/M/yyyy", "yyyy-MM-dd", "d-M-yyyy", "d.M.yyyy")
    for (f in fmts) try { return LocalDate.parse(t, DateTimeFormatter.ofPattern(f, Locale.US)) } catch (_: DateTimeParseException) {}
    return null
}
