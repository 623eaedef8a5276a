package app.garsavik.ui

import androidx.activity.compose.setContent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.espresso.IdlingPolicies
import app.garsavik.MainActivity
import app.garsavik.ui.components.ChunkyButton
import app.garsavik.ui.components.FormTextField
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GKitScratchTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    @Before fun t() { IdlingPolicies.setMasterPolicyTimeout(4, TimeUnit.SECONDS) }
    private fun dlg(c: @androidx.compose.runtime.Composable () -> Unit) {
        compose.activity.setContent { AlertDialog({}, confirmButton = { TextButton({}) { Text("ok") } }, text = c) }
        compose.onNodeWithText("ok").assertExists()
    }
    @Test fun a_plain() = dlg { Text("x") }
    @Test fun b_chunky() = dlg { ChunkyButton("保存", {}, fullWidth = false) }
    @Test fun c_formField() = dlg { FormTextField("", {}, "名字") }
    @Test fun d_outlined() = dlg { OutlinedTextField("", {}, label = { Text("名字") }) }
    @Test fun e_noDialogField() { compose.activity.setContent { FormTextField("", {}, "名字") }; compose.onNodeWithText("名字").assertExists() }
}
