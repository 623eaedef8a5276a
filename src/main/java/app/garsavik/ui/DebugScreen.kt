/*
 * Shows the health of the notification listener and the list of recently captured raw
 * notifications, and lets the user clear that list or share a text dump. The raw-notification flow
 * feeds the list, the capture count and the "last capture" time. Listener counters and timestamps
 * come from settings and are read during composition, so they change only when the screen
 * recomposes. The share button runs `exportDump`, which reads both tables, writes a cache file and
 * returns it, and the screen then hands that file to the system share chooser through a
 * FileProvider URI.
 */
package app.garsavik.ui

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.garsavik.AppContainer
import app.garsavik.SettingsKeys
import app.garsavik.capture.ListenerWatchdog
import app.garsavik.capture.NotificationCaptureService
import app.garsavik.data.RawNotificationEntity
import app.garsavik.ui.theme.muted
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Debug screen: listener health counters plus the list of recently captured
 * raw notifications.
 */
@Composable
fun DebugScreen(container: AppContainer, onBack: () -> Unit) {
    // The context is used for the cache directory, the FileProvider URI, the watchdog calls and
    // the toast.
    val context = LocalContext.current
    // Coroutines launched here are tied to this composition, so an export or clear still running
    // is cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    // The formatter is remembered so recompositions do not rebuild it, and every timestamp in the
    // status panel goes through this one instance via `tsOf`.
    val timeFmtFull = remember { SimpleDateFormat("MM-dd HH:mm:ss", Locale.US) }
    // The list starts empty, so the first frame shows zero captured rows and no last-capture time
    // until the DAO emits. Collection pauses while the lifecycle is below STARTED.
    val raws by container.database.rawNotificationDao().observeRecent()
        .collectAsStateWithLifecycle(initialValue = emptyList())

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "返回"
                )
            }
            Text(
                "Debug · 原始通知",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium
            )
            IconButton(
                onClick = {
                    scope.launch {
                        // When both tables are empty `exportDump` returns null, and the button
                        // then does nothing and shows no message.
                        val file = exportDump(container, context.cacheDir) ?: return@launch
                        // The authority must match a declared FileProvider whose paths include the
                        // cache directory. Otherwise `getUriForFile` throws inside this coroutine.
                        val uri = FileProvider.getUriForFile(
                            context,
                            "${context.packageName}.fileprovider",
                            file
                        )
                        // The read-grant flag lets the receiving app open the content URI without
                        // needing its own access to the file.
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_STREAM, uri)
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        // `FLAG_ACTIVITY_NEW_TASK` lets the chooser start even when the
                        // composition's context is not an Activity.
                        context.startActivity(
                            Intent.createChooser(send, "导出调试 dump")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                }
            ) {
                Icon(Icons.Filled.Share, contentDescription = "导出 dump")
            }
            // Clearing the table makes the observed flow emit again, so the list, the count and
            // the last-capture time refresh on their own.
            IconButton(
                onClick = {
                    scope.launch { container.database.rawNotificationDao().clear() }
                }
            ) {
                Icon(
                    imageVector = Icons.Filled.Delete,
                    contentDescription = "清空"
                )
            }
        }

        HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.outline)

        // Listener watchdog status panel.
        Column(
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp)
        ) {
            // This is a plain call, not observed state, so a change in the permission shows only
            // after something else recomposes the screen.
            val enabled = ListenerWatchdog.isEnabled(context)
            // The first row of `observeRecent` is taken as the latest capture, so the time shown
            // depends on the order that query returns.
            val lastRaw = raws.firstOrNull()?.timestamp
            val settings = container.settings
            Text("监听健康", style = MaterialTheme.typography.titleSmall)
            // The line turns the error color only when the listener is not enabled.
            Text(
                "Listener: ${if (enabled) "已授权" else "未授权"} · 最近捕获: ${lastRaw?.let { timeFmtFull.format(Date(it)) } ?: "—"}",
                color = if (enabled) muted else MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
            // A missing setting defaults to 0, which `tsOf` shows as "—" rather than the 1970
            // epoch.
            Text(
                "上次绑定连接: ${tsOf(timeFmtFull, settings.getLong(SettingsKeys.LAST_LISTENER_CONNECTED, 0))} · 上次成功捕获: ${tsOf(timeFmtFull, settings.getLong(SettingsKeys.LAST_CAPTURE_AT, 0))}",
                color = muted,
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                "服务实例化: ${tsOf(timeFmtFull, settings.getLong(SettingsKeys.LISTENER_ONCREATE_AT, 0))} · rebind 请求: ${settings.getInt(SettingsKeys.REBIND_REQUEST_COUNT, 0)} 次 · 最近: ${tsOf(timeFmtFull, settings.getLong(SettingsKeys.LAST_REBIND_REQUEST_AT, 0))}",
                color = muted,
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                "硬重置: ${settings.getInt(SettingsKeys.HARD_RESET_COUNT, 0)} 次 · 最近: ${tsOf(timeFmtFull, settings.getLong(SettingsKeys.LAST_HARD_RESET_AT, 0))}",
                color = muted,
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                "空壳跳过: ${settings.getInt(SettingsKeys.EMPTY_SHELL_COUNT, 0)} 次 · 最近: ${tsOf(timeFmtFull, settings.getLong(SettingsKeys.LAST_EMPTY_SHELL_AT, 0))} · OTP 丢弃: ${settings.getInt(SettingsKeys.AUTH_DROP_COUNT, 0)} 次",
                color = muted,
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                "如果数字停更：先点下面硬重置；无效就去设置里关开一次通知使用权。",
                color = muted,
                style = MaterialTheme.typography.bodySmall
            )
            // The toast is shown right after the reset call, whatever that call achieved.
            TextButton(
                onClick = {
                    ListenerWatchdog.hardResetListener(context)
                    Toast.makeText(context, "已硬重置 listener", Toast.LENGTH_SHORT).show()
                }
            ) {
                Text("硬重置通知监听")
            }
            Text(
                "白名单: ${NotificationCaptureService.WHITELIST.joinToString()}",
                color = muted,
                style = MaterialTheme.typography.bodySmall
            )
            // The count is the size of the observed list, not the number of rows ever captured.
            Text(
                "已捕获: ${raws.size} 条（最多留 200）",
                color = muted,
                style = MaterialTheme.typography.bodySmall
            )
        }

        LazyColumn(modifier = Modifier.padding(horizontal = 24.dp)) {
            // Keying by id keeps each row's remembered formatter with its row when new
            // notifications push older ones down. Lazy list keys must be unique, so duplicate ids
            // would throw.
            items(raws, key = { it.id }) { raw ->
                RawNotificationRow(raw)
            }
            // The trailing spacer leaves room below the last row.
            item { Spacer(Modifier.height(48.dp)) }
        }
    }
}

/**
 * Any non-positive value shows as "—". For example, 0 gives "—", and 1700000000000 gives a
 * month-day and time string in the device time zone.
 */
private fun tsOf(formatter: SimpleDateFormat, millis: Long): String =
    if (millis <= 0) "—" else formatter.format(Date(millis))

/**
 * Draws one captured notification: package and time on one line, then the title and text when they
 * are present.
 */
@Composable
private fun RawNotificationRow(raw: RawNotificationEntity) {
    // Each row remembers its own formatter, because composables can run on different rows
    // independently.
    val timeFmt = remember { SimpleDateFormat("MM-dd HH:mm:ss", Locale.US) }
    Column(modifier = Modifier.padding(vertical = 10.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(raw.packageName, style = MaterialTheme.typography.labelMedium)
            Text(
                timeFmt.format(Date(raw.timestamp)),
                color = muted,
                style = MaterialTheme.typography.labelSmall.merge(tabularStyle)
            )
        }
        // Blank titles and texts are left out, so a row may show only its package and time.
        if (raw.title.isNotBlank()) {
            Text(raw.title, style = MaterialTheme.typography.bodyMedium)
        }
        if (raw.text.isNotBlank()) {
            Text(raw.text, color = muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Builds a plain-text debug dump of the current ledger plus the raw-notification
 * history and writes it to a file in [cacheDir]. Returns null when both are empty.
 */
private suspend fun exportDump(container: AppContainer, cacheDir: File): File? {
    // Both tables are loaded into memory in full before anything is written.
    val raws = container.database.rawNotificationDao().getAll()
    val txs = container.database.transactionDao().getAll()
    // A dump is still written when only one table has rows, and the other section then has a
    // header and no entries.
    if (raws.isEmpty() && txs.isEmpty()) return null
    val timeFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    // The millisecond timestamp gives each export its own file name. Earlier dumps stay in the
    // cache directory.
    val file = File(cacheDir, "debug-dump-${System.currentTimeMillis()}.txt")
    // Kotlin's `writeText` uses UTF-8 by default, so non-ASCII titles and texts are kept as
    // written.
    file.writeText(buildString {
        appendLine("# Money Twin debug dump")
        appendLine("# ${txs.size} ledger rows, ${raws.size} raw notifications")
        appendLine()
        appendLine("== LEDGER (current Activity) ==")
        for (tx in txs) {
            appendLine("---")
            appendLine("time: ${timeFmt.format(Date(tx.timestamp))}")
            // The amount is written through its plain `toString` after the "RM" prefix, with no
            // rounding or grouping.
            appendLine("source: ${tx.source}  direction: ${tx.direction}  amount: RM${tx.amount}")
            appendLine("merchant: ${tx.merchant}")
            // A null category is written as "(none)" so the field is never left empty.
            appendLine("category: ${tx.category ?: "(none)"}  status: ${tx.status}  confidence: ${tx.confidence}  internalTransfer: ${tx.internalTransfer}")
            // Rows with blank raw text get no `rawText` line at all.
            if (tx.rawText.isNotBlank()) appendLine("rawText: ${tx.rawText}")
        }
        appendLine()
        appendLine("== RAW NOTIFICATIONS ==")
        for (raw in raws) {
            appendLine("---")
            appendLine("package: ${raw.packageName}")
            appendLine("time: ${timeFmt.format(Date(raw.timestamp))}")
            appendLine("title: ${raw.title}")
            appendLine("text: ${raw.text}")
        }
    })
    return file
}
