/*
 * Checks navigation and the settings page through MainActivity built with Robolectric's
 * ActivityController, which lets tests pause, resume and destroy the activity to mimic leaving and
 * returning. Settings are written to shared preferences before launch and read back after UI
 * actions. Together the tests cover back-stack order, the saved balances and buffer, the check-in
 * interval chips, the keep-alive shortcuts into system pages, and the hidden debug page unlocked
 * by tapping the version.
 */
package app.garsavik.ui

import android.content.ComponentName
import android.provider.Settings
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.garsavik.MainActivity
import app.garsavik.MoneyApp
import app.garsavik.capture.NotificationCaptureService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(AndroidJUnit4::class)
class NavSettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MoneyApp>()
    private val prefs = app.container.settings
    /**
     * Matched exactly; this is the row the debug unlock taps.
     */
    private val version = "Money Twin v0.1.0 (32)"

    private fun launch(debugUnlocked: Boolean = false): ActivityController<MainActivity> {
        // Preferences are committed before setup() so the activity's first composition reads them.
        prefs.edit().putBoolean("onboarding_done", true).putBoolean("debug_unlocked", debugUnlocked).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }
    private fun openSettings() = compose.onNodeWithContentDescription("设置").performClick()
    /**
     * Idling on both sides lets pending recomposition and navigation settle around the back press.
     */
    private fun back(a: MainActivity) { compose.waitForIdle(); a.onBackPressedDispatcher.onBackPressed(); compose.waitForIdle() }

    @Test fun tabsSlideAndBackClosesDebugSettingsThenTodayThenLeaves() {
        val a = launch(debugUnlocked = true).get()
        // Freezing the Compose clock holds the settings transition midway. 80 ms in, the title
        // sits further right than it does once settled, which shows the page sliding in from the
        // right.
        compose.mainClock.autoAdvance = false
        openSettings()
        compose.mainClock.advanceTimeBy(80)
        val mid = compose.onNodeWithText("设置").getUnclippedBoundsInRoot().left
        compose.mainClock.autoAdvance = true
        assertTrue(mid > compose.onNodeWithText("设置").getUnclippedBoundsInRoot().left)
        // With debug already unlocked, a single version tap opens the debug page.
        compose.onNodeWithText(version).performScrollTo().performClick()
        compose.onNodeWithText("监听健康").assertExists()
        back(a)
        compose.onNodeWithText("监听健康").assertDoesNotExist()
        openSettings()
        back(a)
        compose.onNodeWithText("我的钱现在有多少").assertDoesNotExist()
        // Each other tab replaces Today (its settings button); back returns to Today.
        listOf("账本", "未来", "空间").forEach {
            compose.onNodeWithContentDescription(it).performClick()
            compose.onNodeWithContentDescription("设置").assertDoesNotExist()
            back(a)
            compose.onNodeWithContentDescription("设置").assertExists()
        }
        // Back from Today is the last step, and only then does the activity finish.
        assertFalse(a.isFinishing)
        back(a)
        assertTrue(a.isFinishing)
    }

    @Test fun balancesFallBackAndReloadAndIntervalChipsSave() {
        val a = launch().get()
        openSettings()
        compose.onNodeWithText("TNG eWallet (RM)").performTextInput("123.5")
        // 12,5 uses a comma and is expected to be stored as 0, while the cleared buffer falls back
        // to 500.
        compose.onNodeWithText("Maybank (RM)").performTextInput("12,5")
        compose.onNodeWithText("安全缓冲 (RM)").performTextClearance()
        compose.onNodeWithText("保存").performScrollTo().performClick()
        assertEquals(123.5f, prefs.getFloat("initial_tng", -1f))
        assertEquals(0f, prefs.getFloat("initial_maybank", -1f))
        assertEquals(500f, prefs.getFloat("safety_buffer", -1f))
        // Each chip saves as soon as it is clicked, with 关闭 storing 0 days; 7 days is clicked
        // last.
        listOf("14 天" to 14, "30 天" to 30, "关闭" to 0, "7 天" to 7).forEach { (chip, days) ->
            compose.onNodeWithText(chip).performScrollTo().performClick()
            assertEquals(days, prefs.getInt("checkin_interval_days", -1))
        }
        back(a)
        openSettings()
        // Reopening settings shows the stored floats in their toString form, 123.5 and 500.0.
        compose.onNodeWithText("123.5").assertExists()
        compose.onNodeWithText("500.0").assertExists()
    }

    @Test fun keepAliveRowsOpenSystemPagesFollowStateAndTeachLock() {
        // Makes the shortcut intents resolvable and starts with notification access turned off.
        registerSystemPages(app)
        val c = launch()
        val a = c.get()
        openSettings()
        listOf(
            "通知使用权" to Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
            "省电无限制" to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            "自启动 (MIUI)" to "miui.intent.action.OP_AUTO_START",
        ).forEach { (row, action) ->
            compose.onNodeWithText(row).performScrollTo().performClick()
            // nextStartedActivity pops the most recent started intent, so each row is checked
            // against its own launch.
            assertEquals(action, shadowOf(a).nextStartedActivity.action)
        }
        compose.onNodeWithText("已开启").assertDoesNotExist()
        // Granting access is simulated by listing the capture service in the secure setting;
        // pausing and resuming lets the page read it again.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, NotificationCaptureService::class.java).flattenToString())
        c.pause().resume()
        compose.onNodeWithText("已开启").assertExists()
        // 怎么看 opens the lock lesson dialog, which 知道了 closes.
        compose.onNodeWithText("怎么看").performScrollTo().performClick()
        compose.onNodeWithText("知道了").performClick()
        compose.onNodeWithText("知道了").assertDoesNotExist()
    }

    @Test fun sevenVersionTapsUnlockDebugAndUnlockSurvivesRelaunch() {
        val c = launch()
        openSettings()
        // Six taps are not enough to unlock.
        repeat(6) { compose.onNodeWithText(version).performScrollTo().performClick() }
        assertFalse(prefs.getBoolean("debug_unlocked", false))
        compose.onNodeWithText(version).performClick()
        assertTrue(prefs.getBoolean("debug_unlocked", false))
        compose.onNodeWithText("监听健康").assertExists()
        // Destroying this activity and building a new one shows the unlock is read back from
        // preferences, since one tap then opens debug.
        c.pause().stop().destroy()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        openSettings()
        compose.onNodeWithText(version).performScrollTo().performClick()
        compose.onNodeWithText("监听健康").assertExists()
    }
}
