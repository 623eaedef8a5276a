/*
 * Drives the real MainActivity through its update dialog, using the UpdateStub server started once
 * for the whole class with release 33. launch() sets onboarding_done and waits until the start-up
 * check shows the offer "v1.1.0 (33)". One test freezes the server mid-download, then checks the
 * install intent. The other dismisses the offer, lowers the release to 32 and checks the toast
 * from a manual check. restore() resets the release to 33 after each test, so the next start-up
 * check finds it again.
 */
package app.garsavik.update

import androidx.core.content.FileProvider
import android.content.Intent
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.garsavik.MainActivity
import app.garsavik.MoneyApp
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdatePromptTest {
    // v2 rule: composition coroutines resume on the test thread (the toast needs a Looper).
    @get:Rule
    val composeRule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MoneyApp>()

    companion object {
        // The stub serves a newer release (33) before the app starts, so the start check finds it.
        @BeforeClass @JvmStatic
        fun startStub() { UpdateStub.release(33); UpdateStub.start() }

        @AfterClass @JvmStatic
        fun stopStub() = UpdateStub.stop()
    }

    @After
    fun restore() = UpdateStub.release(33)

    /**
     * Polls for up to 10 s for any node whose text contains the given text. By default only nodes
     * inside a dialog count.
     */
    private fun waitFor(text: String, inDialog: Boolean = true) = composeRule.waitUntil(10_000) {
        val m = hasText(text, substring = true)
        composeRule.onAllNodes(if (inDialog) m and hasAnyAncestor(isDialog()) else m).fetchSemanticsNodes().isNotEmpty()
    }

    private fun dialogButton(text: String) = composeRule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    private fun launch() {
        // commit writes synchronously, so the flag is stored before the activity reads the
        // settings.
        app.container.settings.edit().putBoolean("onboarding_done", true).commit()
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("v1.1.0 (33)")
    }

    @Test
    fun startOffersNewerVersionThenDownloadsAndInstalls() {
        launch()
        // Freeze the server so the download holds at 0% with the progress bar up.
        UpdateStub.signal("STOP")
        // The finally block always resumes the server, so a failed assertion does not leave a
        // frozen process for later waits and tests.
        try {
            dialogButton("更新")
            waitFor("0%")
            // A determinate progress bar standing at 0 within the range 0 to 1.
            composeRule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(0f, 0f..1f))).assertExists()
        } finally {
            UpdateStub.signal("CONT")
        }
        waitFor("安装")
        // FileProvider keeps its roots per authority across tests; each Robolectric test has its own cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        dialogButton("安装")
        // The shadow records the intent passed to startActivity instead of launching it.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("app.garsavik.fileprovider", intent.data!!.authority)
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
        // Both flags must be set, and other flags may be set too.
        assertTrue(intent.flags and flags == flags)
    }

    @Test
    fun settingsButtonToastsWhenNothingNewer() {
        launch()
        // Closes the start-up offer first, so the manual check below is the only source of the
        // toast.
        dialogButton("取消")
        UpdateStub.release(32)
        composeRule.onNodeWithContentDescription("设置").performClick()
        composeRule.onNodeWithText("检查更新").performScrollTo().performClick()
        // The toast appears only after the network check finishes, so the test polls for it with a
        // 10 s limit.
        composeRule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "现在没有新版本" }
    }
}
