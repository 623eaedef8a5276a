package app.garsavik.ui

import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.espresso.IdlingPolicies
import app.garsavik.MainActivity
import app.garsavik.ui.components.FormDialog
import app.garsavik.ui.components.FormTextField
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FutureScratchTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    @Before fun t() { IdlingPolicies.setMasterPolicyTimeout(4, TimeUnit.SECONDS) }
    private fun three() { compose.activity.setContent { FormDialog("t", {}, {}) { FormTextField("", {}, "a"); FormTextField("", {}, "b"); FormTextField("", {}, "c") } }; compose.onNodeWithText("a").assertExists() }
    private fun one() { compose.activity.setContent { FormDialog("t", {}, {}) { FormTextField("", {}, "a") } }; compose.onNodeWithText("a").assertExists() }
    @Test fun a_threeDefault() = three()
    @Test @Config(qualifiers = "w411dp-h2000dp") fun b_threeTall() = three()
    @Test @Config(qualifiers = "w400dp-h1400dp") fun c_threeToday() = three()
    @Test @Config(qualifiers = "w411dp-h2000dp") fun d_oneTall() = one()
    @Test fun e_oneDefault() = one()
}
