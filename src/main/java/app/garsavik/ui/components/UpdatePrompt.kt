/*
 * Shows one dialog for each update state that UpdateChecker publishes, and sends the user's taps
 * back to it as calls to dismiss, download and install. The dialogs never change the state
 * themselves, so each one stays on screen until the checker moves its state on. The download is
 * launched in the scope the caller passes in, not run inside the click handler.
 */
package app.garsavik.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.garsavik.R
import app.garsavik.ui.theme.green100
import app.garsavik.ui.theme.green900
import app.garsavik.ui.theme.ink
import app.garsavik.ui.theme.muted
import app.garsavik.update.UpdateChecker

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The upgrade dialogs, all driven by [UpdateChecker]. Nothing happens without the user:
 * Available → user taps 更新 → Downloading → Downloaded → user taps 安装.
 */
@Composable
fun UpdatePrompt(checker: UpdateChecker, scope: CoroutineScope) {
    // The flow is only collected while the lifecycle is at least STARTED, so state changes made in
    // the background show up once the screen comes back.
    val updateState by checker.state.collectAsStateWithLifecycle()
    // Binding the state to a local val lets the branches smart-cast it. A delegated property can't
    // be smart-cast.
    when (val state = updateState) {
        // The Idle state renders nothing, so no dialog is shown.
        UpdateChecker.UpdateState.Idle -> {}
        is UpdateChecker.UpdateState.Available -> {
            AlertDialog(
                onDismissRequest = { checker.dismiss() },
                title = { ChunkyDisplayTitle("发现新版本 🌲") },
                text = { Text("v${state.remote.versionName} (${state.remote.versionCode}) 准备好了。约 11 MB，中继较慢——要几分钟，建议连 Wi-Fi。", color = ink) },
                confirmButton = {
                    ChunkyButton("更新", { scope.launch { checker.download() } })
                },
                dismissButton = { TextButton(onClick = { checker.dismiss() }) { Text(stringResource(R.string.action_cancel)) } },
                containerColor = Color.White,
            )
        }
        is UpdateChecker.UpdateState.Downloading -> {
            // The dismiss handler is empty and there is no button, so back presses and outside
            // taps can't close this dialog. It goes away only when the checker leaves the
            // Downloading state.
            AlertDialog(
                onDismissRequest = {},
                title = { ChunkyDisplayTitle(stringResource(R.string.update_downloading)) },
                text = {
                    Column {
                        // The progress value is treated as a percentage and scaled to the 0 to 1
                        // fraction the indicator expects, so 42 becomes 0.42.
                        LinearProgressIndicator(
                            progress = { state.progress / 100f },
                            modifier = Modifier.fillMaxWidth(),
                            color = green900,
                            trackColor = green100,
                        )
                        Spacer(Modifier.height(10.dp))
                        // The same percentage appears as text under the bar, so 42 reads as 42%.
                        Text("${state.progress}%——中继较慢，别关 App。", style = MaterialTheme.typography.bodySmall, color = muted)
                    }
                },
                confirmButton = {},
                containerColor = Color.White,
            )
        }
        // Downloaded is matched as a single object, like Idle, so it carries no data for the
        // dialog.
        UpdateChecker.UpdateState.Downloaded -> {
            // Cancelling or tapping outside calls dismiss, the same as in the Available dialog.
            AlertDialog(
                onDismissRequest = { checker.dismiss() },
                title = { ChunkyDisplayTitle(stringResource(R.string.update_ready)) },
                text = { Text("下载完成，点安装开始更新。", color = ink) },
                confirmButton = { ChunkyButton("安装", { checker.install() }) },
                dismissButton = { TextButton(onClick = { checker.dismiss() }) { Text(stringResource(R.string.action_cancel)) } },
                containerColor = Color.White,
            )
        }
    }
}
