/*
 * Walks the onboarding flow step by step and shares registerSystemPages with the settings test.
 * Each step's button is expected to launch a system settings intent. The test then changes the
 * simulated system state and pauses and resumes the activity, so the step reads that state again
 * and shows 已开启 before moving on. Finishing or skipping must persist completion flags so that a
 * relaunch lands directly on the main tabs.
 */
package app.garsavik.ui

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.garsavik.MainActivity
import app.garsavik.MoneyApp
import app.garsavik.capture.NotificationCaptureService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Makes the keep-alive system pages resolvable (the MIUI autostart intent names its component), and
 * starts with notification access off: NotificationManagerCompat keeps the last non-null value.
 */
internal fun registerSystemPages(app: MoneyApp) {
    // An empty list means no listener is enabled, including this app's capture service.
    Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "")
    // The battery page is registered with this package as its data, matching the intent the
    // onboarding step sends.
    val pkg = Uri.parse("package:${app.packageName}")
    listOf(
        Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS),
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg),
    ).forEach {
        // Each resolve info points at a settings activity, so the shadow package manager finds a
        // match for these intents.
        shadowOf(app.packageManager).addResolveInfoForIntent(it, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "S" }
        })
    }
}

@RunWith(AndroidJUnit4::class)
class OnboardingTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MoneyApp>()
    /**
     * The expected data of the battery-optimisation intent; it must equal this app's package.
     */
    private val pkg = Uri.parse("package:app.garsavik")

    @Test fun stepsOpenSystemPagesFollowStateAndFinish() {
        registerSystemPages(app)
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Each call pops the next started intent, so it is read right after the click that should
        // have started it.
        val started = { shadowOf(c.get()).nextStartedActivity }
        compose.onNodeWithText("开始").performClick()
        compose.onNodeWithText("去开启").performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started().action)
        // Granted in system settings; the pill and button follow on return.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, NotificationCaptureService::class.java).flattenToString())
        c.pause().resume()
        compose.onNodeWithText("已开启").assertExists()
        compose.onNodeWithText("下一步").performClick()
        compose.onNodeWithText("允许后台运行").performClick()
        started().let { assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, it.action); assertEquals(pkg, it.data) }
        // The shadow PowerManager now reports this package as exempt, which the step reads on
        // resume.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        c.pause().resume()
        compose.onNodeWithText("已开启").assertExists()
        compose.onNodeWithText("下一步").performClick()
        compose.onNodeWithText("去开自启动").performClick()
        assertEquals("miui.intent.action.OP_AUTO_START", started().action)
        // The autostart step shows as done right after its button is tapped, with no change to
        // system state.
        compose.onNodeWithText("已开启").assertExists()
        compose.onNodeWithText("下一步").performClick()
        compose.onNodeWithText("锁后台").assertExists()
        compose.onNodeWithText("我锁好了").performClick()
        val s = app.container.settings
        // Finishing the lock lesson must leave all three flags set.
        assertTrue(s.getBoolean("onboarding_done", false) && s.getBoolean("lock_teach_done", false) && s.getBoolean("autostart_prompted", false))
        compose.onNodeWithContentDescription("账本").assertExists()
    }

    @Test fun skipStoresDoneAndRelaunchGoesToTabs() {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("跳过").performClick()
        assertTrue(app.container.settings.getBoolean("onboarding_done", false))
        compose.onNodeWithContentDescription("今天").assertExists()
        c.pause().stop().destroy()
        // A fresh activity with onboarding_done stored goes straight to the tabs, and the skip
        // button is absent.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithContentDescription("空间").assertExists()
        compose.onNodeWithText("跳过").assertDoesNotExist()
    }
}
