/*
 * Shows a scrollable Compose settings screen backed by the preferences in container.settings. The
 * three money fields keep local text state that is seeded once from prefs and written back only
 * when 保存 is pressed, while the check-in chips write their value the moment one is tapped. The
 * keep-alive rows show permission state from KeepAlive and re-query it every time the screen
 * resumes. The version line counts taps toward unlocking Debug, and after the caller reports it
 * unlocked, the same tap opens Debug. Two private composables draw the rows and chips.
 */
package app.garsavik.ui

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import app.garsavik.AppContainer
import app.garsavik.SettingsKeys
import app.garsavik.capture.KeepAlive
import app.garsavik.ui.components.ChunkyButton
import app.garsavik.ui.components.FormTextField
import app.garsavik.ui.components.SectionLabel
import app.garsavik.ui.components.SoftCard
import app.garsavik.ui.components.tapHaptic
import app.garsavik.ui.theme.green100
import app.garsavik.ui.theme.green900
import app.garsavik.ui.theme.hairline
import app.garsavik.ui.theme.ink
import app.garsavik.ui.theme.muted
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(
    container: AppContainer,
    debugUnlocked: Boolean,
    onDebugUnlocked: () -> Unit,
    onOpenDebug: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = container.settings

    // A stored 0f is treated as "not set" and shown as an empty field, while any other value
    // becomes its Float text (123.5f shows as "123.5"). Because remember has no keys, the value is
    // read from prefs only on first composition.
    var tngText by remember { mutableStateOf(prefs.getFloat(SettingsKeys.INITIAL_TNG, 0f).let { if (it == 0f) null else it }?.toString() ?: "") }
    var maybankText by remember { mutableStateOf(prefs.getFloat(SettingsKeys.INITIAL_MAYBANK, 0f).let { if (it == 0f) null else it }?.toString() ?: "") }
    // The buffer always shows a number, so the default of 500f appears as "500.0" rather than
    // blank.
    var bufferText by remember { mutableStateOf(prefs.getFloat(SettingsKeys.SAFETY_BUFFER, 500f).toString()) }
    // Defaults to 7 days. This value drives which ChoiceChip is highlighted.
    var checkinDays by remember { mutableIntStateOf(prefs.getInt(SettingsKeys.CHECKIN_INTERVAL_DAYS, 7)) }

    // Easter-egg counter — 7 taps on the version row unlock Debug.
    var versionTaps by remember { mutableIntStateOf(0) }
    // Toggled by the 锁后台 row and read by the AlertDialog drawn after the Column.
    var showLockTeach by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        // Header.
        Row(
            Modifier.padding(start = 10.dp, end = 22.dp, top = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack, modifier = Modifier.tapHaptic()) { Text("‹", fontSize = 26.sp, color = ink) }
            Text("设置", style = MaterialTheme.typography.headlineLarge, color = ink)
        }

        Spacer(Modifier.height(16.dp))
        SectionLabel("我的钱现在有多少")
        SoftCard(
            Modifier.padding(start = 20.dp, end = 20.dp, top = 10.dp).fillMaxWidth(),
        ) {
            Column(Modifier.padding(18.dp)) {
                FormTextField(
                    value = tngText,
                    onValueChange = { tngText = it },
                    label = "TNG eWallet (RM)",
                    keyboardType = KeyboardType.Decimal,
                )
                Spacer(Modifier.height(12.dp))
                FormTextField(
                    value = maybankText,
                    onValueChange = { maybankText = it },
                    label = "Maybank (RM)",
                    keyboardType = KeyboardType.Decimal,
                )
                Spacer(Modifier.height(12.dp))
                FormTextField(
                    value = bufferText,
                    onValueChange = { bufferText = it },
                    label = "安全缓冲 (RM)",
                    keyboardType = KeyboardType.Decimal,
                )
                Spacer(Modifier.height(14.dp))
                // Parsing happens only here. Empty or unparseable text falls back to 0f for TNG
                // and Maybank and to 500f for the buffer, so "abc" saves as 0f. The text fields
                // themselves are left unchanged. apply() queues the write asynchronously, and the
                // toast shows straight away.
                ChunkyButton("保存", onClick = {
                    prefs.edit()
                        .putFloat(SettingsKeys.INITIAL_TNG, tngText.toFloatOrNull() ?: 0f)
                        .putFloat(SettingsKeys.INITIAL_MAYBANK, maybankText.toFloatOrNull() ?: 0f)
                        .putFloat(SettingsKeys.SAFETY_BUFFER, bufferText.toFloatOrNull() ?: 500f)
                        .apply()
                    Toast.makeText(context, "已保存", Toast.LENGTH_SHORT).show()
                })
            }
        }

        SectionLabel("别让它断", modifier = Modifier.padding(top = 28.dp))
        SoftCard(
            Modifier.padding(start = 20.dp, end = 20.dp, top = 10.dp).fillMaxWidth(),
        ) {
            Row(Modifier.padding(18.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each pair is a stored day count and its label, where 0 means 关闭. A chip is
                // highlighted only when checkinDays equals its value, so a stored value such as 10
                // highlights none of them.
                listOf(7 to "7 天", 14 to "14 天", 30 to "30 天", 0 to "关闭").forEach { (v, label) ->
                    ChoiceChip(label, selected = checkinDays == v) {
                        checkinDays = v
                        // Local state and prefs are updated together, so the highlight and the
                        // stored interval stay in step without a save button.
                        prefs.edit().putInt(SettingsKeys.CHECKIN_INTERVAL_DAYS, v).apply()
                    }
                }
            }
        }

        // Observe the real switch state; refresh on return from the system
        // Settings screens so the rows flip to 已开启 once enabled.
        var listenerOn by remember { mutableStateOf(KeepAlive.listenerEnabled(context)) }
        // Both flags start from a live query so the first frame is already correct, before any
        // resume event.
        var batteryOn by remember { mutableStateOf(KeepAlive.batteryExempt(context)) }
        // The block runs on every ON_RESUME, including the return from the system screens opened
        // by the rows below. That is what lets a status flip to 已开启 without reopening this screen.
        LifecycleResumeEffect(Unit) {
            listenerOn = KeepAlive.listenerEnabled(context)
            batteryOn = KeepAlive.batteryExempt(context)
            // The resume step only reads state, so nothing needs undoing on pause or dispose.
            onPauseOrDispose {}
        }
        SoftCard(
            Modifier.padding(start = 20.dp, end = 20.dp, top = 10.dp).fillMaxWidth(),
        ) {
            Column(Modifier.padding(horizontal = 18.dp, vertical = 6.dp)) {
                KeepAliveRow(
                    "通知使用权",
                    if (listenerOn) "已开启" else "未开启",
                    statusOn = listenerOn,
                    onClick = { KeepAlive.openNotificationAccess(context) },
                )
                HorizontalDivider(thickness = 1.dp, color = hairline)
                KeepAliveRow(
                    "省电无限制",
                    if (batteryOn) "已开启" else "未开启",
                    statusOn = batteryOn,
                    onClick = { KeepAlive.openBatteryExemption(context) },
                )
                HorizontalDivider(thickness = 1.dp, color = hairline)
                // No status is queried for this row. The text is fixed and statusOn is false, so
                // it is always drawn in the muted colour.
                KeepAliveRow(
                    "自启动 (MIUI)",
                    "点按开启",
                    statusOn = false,
                    onClick = { KeepAlive.openAutostart(context) },
                )
                HorizontalDivider(thickness = 1.dp, color = hairline)
                // Unlike the other rows, this one opens no system screen. It only sets the flag
                // that shows the in-app explanation dialog.
                KeepAliveRow(
                    "锁后台",
                    "怎么看",
                    statusOn = false,
                    onClick = { showLockTeach = true },
                )
            }
        }

        SectionLabel("关于", modifier = Modifier.padding(top = 28.dp))
        SoftCard(
            Modifier.padding(start = 20.dp, end = 20.dp, top = 10.dp).fillMaxWidth(),
        ) {
            Column(Modifier.padding(18.dp)) {
                Text(
                    "Money Twin v0.1.0 (32)",
                    style = MaterialTheme.typography.bodyMedium,
                    color = ink,
                    modifier = Modifier
                        .tapHaptic()
                        .clickable {
                            // Once the caller passes debugUnlocked as true, a tap only navigates.
                            // Before that, each tap counts toward 7: taps 1–3 are silent, tap 4
                            // shows "再点 3 次", taps 5 and 6 show 2 and 1, and tap 7 unlocks. The
                            // counter lives in remember, so it restarts when the screen leaves
                            // composition.
                            if (debugUnlocked) {
                                onOpenDebug()
                            } else {
                                versionTaps++
                                val remaining = 7 - versionTaps
                                // The check is >= rather than ==, so if debugUnlocked has not yet
                                // become true, taps 8 and later call onDebugUnlocked and toast
                                // again.
                                if (versionTaps >= 7) {
                                    onDebugUnlocked()
                                    Toast.makeText(context, "Debug 已解锁", Toast.LENGTH_SHORT).show()
                                } else if (remaining <= 3) {
                                    Toast.makeText(context, "再点 $remaining 次解锁 Debug", Toast.LENGTH_SHORT).show()
                                }
                            }
                        },
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    "检查更新",
                    style = MaterialTheme.typography.bodyMedium,
                    color = green900,
                    modifier = Modifier
                        .tapHaptic()
                        .clickable { scope.launch { checkForUpdate(container, context) } },
                )
                // This hint appears only once unlocked, telling the user that the version line now
                // opens Debug.
                if (debugUnlocked) {
                    Spacer(Modifier.height(8.dp))
                    Text("Debug 已解锁——点版本号进入。", style = MaterialTheme.typography.bodySmall, color = muted)
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }

    // The dialog sits outside the scrolling Column so it overlays the whole screen. Both the
    // outside-dismiss and 知道了 clear the same flag.
    if (showLockTeach) {
        AlertDialog(
            onDismissRequest = { showLockTeach = false },
            confirmButton = { TextButton(onClick = { showLockTeach = false }) { Text("知道了") } },
            text = { Text("在最近任务界面找到本应用，下拉卡片锁定，防止被系统清理。") },
            containerColor = Color.White,
        )
    }
}

/**
 * Draws one tappable settings row. The whole row is the click target, the title takes all space
 * left over through weight(1f), and the status text sits at the right edge, in green900 when
 * statusOn is true and muted otherwise.
 */
@Composable
private fun KeepAliveRow(
    title: String,
    status: String,
    statusOn: Boolean,
    onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth()
            .tapHaptic()
            .clickable(onClick = onClick)
            .padding(vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, color = ink)
        Text(
            status,
            style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold),
            color = if (statusOn) green900 else muted,
        )
    }
}

/**
 * Draws a pill-shaped option. When selected it gets a green100 fill, a green900 border and
 * green900 text; otherwise it has a transparent fill, a hairline border and muted text. The whole
 * surface is clickable.
 */
@Composable
private fun ChoiceChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = if (selected) green100 else Color.Transparent,
        border = BorderStroke(1.dp, if (selected) green900 else hairline),
        modifier = Modifier
            .tapHaptic()
            .clickable(onClick = onClick),
    ) {
        Text(
            label,
            style = MaterialTheme.typography.bodySmall,
            color = if (selected) green900 else muted,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
        )
    }
}
