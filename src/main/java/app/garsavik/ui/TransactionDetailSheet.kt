package app.garsavik.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.garsavik.AppContainer
import app.garsavik.categorize.CategoryEngine
import app.garsavik.categorize.NameError
import app.garsavik.data.CustomCategoryEntity
import app.garsavik.data.Status
import app.garsavik.data.TransactionEntity
import app.garsavik.ui.components.CategoryChip
import app.garsavik.ui.components.CategoryVisual
import app.garsavik.ui.components.Eyebrow
import app.garsavik.ui.components.FormDialog
import app.garsavik.ui.components.FormTextField
import app.garsavik.ui.components.SecondaryButton
import app.garsavik.ui.components.categoryVisual
import app.garsavik.ui.theme.AppIcons
import app.garsavik.ui.theme.danger
import app.garsavik.ui.theme.green900
import app.garsavik.ui.theme.ink
import app.garsavik.ui.theme.muted
import app.garsavik.ui.theme.nunitoFamily

import kotlinx.coroutines.launch

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val detailTimeFmt = DateTimeFormatter.ofPattern("M月d日 HH:mm", Locale.US)

/**
 * Detail sheet of one ledger row: pick its category (learning the merchant rule), ignore it or
 * mark it an internal transfer, and add or delete custom categories in the grid. Every change
 * flashes the row where it lands and closes the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TransactionDetailSheet(
    tx: TransactionEntity,
    container: AppContainer,
    onDismiss: () -> Unit,
    onRuleLearned: (String) -> Unit,
    onReclassified: (Long) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val txDao = container.database.transactionDao()
    val customDao = container.database.customCategoryDao()
    val customs by remember { customDao.observeAll() }.collectAsStateWithLifecycle(initialValue = emptyList())
    val customNames = customs.map { it.name }
    var adding by remember { mutableStateOf(false) }
    // Custom category name awaiting the delete confirmation.
    var deleting by remember { mutableStateOf<String?>(null) }
    val ignored = tx.status == Status.IGNORED

    fun reclassify(write: suspend () -> Unit) {
        scope.launch {
            write()
            onReclassified(tx.id)
            onDismiss()
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = Color.White,
        scrimColor = ink.copy(alpha = 0.32f),
    ) {
        Column(Modifier.padding(horizontal = 22.dp).padding(bottom = 26.dp).navigationBarsPadding()) {
            Text(
                tx.merchant,
                color = ink,
                style = MaterialTheme.typography.titleLarge.copy(fontFamily = nunitoFamily, fontWeight = FontWeight.ExtraBold),
            )
            Text(
                formatRmSigned(tx.direction, tx.amount) + " · " +
                    Instant.ofEpochMilli(tx.timestamp).atZone(ZoneId.systemDefault()).format(detailTimeFmt),
                modifier = Modifier.padding(top = 4.dp),
                color = muted,
                style = MaterialTheme.typography.bodySmall.merge(tabularStyle),
            )
            Eyebrow("分类", Modifier.padding(top = 18.dp))
            FlowRow(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                CategoryEngine.gridOptions(customNames).forEach { option ->
                    // Only the user's own categories can be deleted, by a long press.
                    val custom = option.category in customNames
                    GridTile(
                        categoryVisual(option.category), option.label, option.category == tx.category,
                        onClick = { reclassify { learnTriageRule(txDao, tx, option, container, onRuleLearned) } },
                        onLongClick = if (custom) ({ deleting = option.category }) else null,
                    )
                }
                GridTile(CategoryVisual(Color.White, AppIcons.Plus, ink, bordered = true), "新分类", false, onClick = { adding = true })
            }
            if (customNames.isNotEmpty()) {
                Text(
                    "长按自己加的分类可以删除",
                    color = muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(Modifier.padding(top = 18.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                SecondaryButton(
                    if (ignored) "取消忽略" else "忽略",
                    onClick = {
                        reclassify { txDao.update(tx.copy(status = if (ignored) Status.OBSERVED else Status.IGNORED)) }
                    },
                    modifier = Modifier.weight(1f),
                )
                SecondaryButton(
                    if (tx.internalTransfer) "不是内部转账" else "内部转账",
                    onClick = { reclassify { txDao.update(tx.copy(internalTransfer = !tx.internalTransfer)) } },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }

    if (adding) {
        var name by remember { mutableStateOf("") }
        var error by remember { mutableStateOf<NameError?>(null) }
        FormDialog(
            title = "新分类",
            onDismiss = { adding = false },
            onSave = {
                error = CategoryEngine.validateNewCategoryName(name, customNames)
                if (error == null) scope.launch {
                    customDao.insert(CustomCategoryEntity(name = name.trim(), createdAt = System.currentTimeMillis()))
                    adding = false
                }
            },
        ) {
            FormTextField(name, { name = it; error = null }, "分类名", isError = error != null)
            error?.let {
                Text(
                    when (it) {
                        NameError.EMPTY -> "名字不能为空"
                        NameError.DUPLICATE_BUILTIN -> "和内置分类重名了"
                        NameError.DUPLICATE_CUSTOM -> "已经有这个分类了"
                    },
                    modifier = Modifier.padding(top = 6.dp),
                    color = danger,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    deleting?.let { name ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The user rules learned for it go with the name; filed rows keep it.
                        customDao.deleteByName(name)
                        container.database.merchantRuleDao().deleteUserRulesForCategory(name)
                        deleting = null
                    }
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("取消") } },
            title = { Text("删除「$name」？") },
            text = { Text("记住的商户规则里指向它的也会一起删掉。") },
            containerColor = Color.White,
        )
    }
}

/** One grid tile: the category chip over its label, green when it is the row's category. */
@Composable
private fun GridTile(
    visual: CategoryVisual,
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    Column(
        Modifier.width(72.dp).combinedClickable(onLongClick = onLongClick, onClick = onClick).padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CategoryChip(visual, 40.dp, 18.dp)
        Text(
            label,
            modifier = Modifier.padding(top = 4.dp),
            color = if (selected) green900 else ink,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.SemiBold),
        )
    }
}
