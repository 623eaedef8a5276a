/*
 * Runs the real MoneyApp under Robolectric and checks its startup and listener-upkeep paths.
 * Startup is expected to seed the merchant rules, request a listener rebind and arm one repeating
 * wake-up alarm. A second onCreate must move legacy income prefs into the income table and
 * hard-reset the listener. RebindReceiver must answer only some broadcasts, and the Debug page
 * must show counters and raw rows, export a dump and clear. Counters live in the settings prefs,
 * so each test snapshots them before acting and asserts deltas. Broadcasts and alarms run on the
 * main looper, so idle() is called before any assertion.
 */
package app.garsavik.capture

import androidx.core.content.FileProvider
import android.app.AlarmManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.garsavik.MainActivity
import app.garsavik.MoneyApp
import app.garsavik.categorize.CategoryEngine
import app.garsavik.data.RawNotificationEntity
import app.garsavik.data.toRuleOrNull
import app.garsavik.ui.DebugScreen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MoneyApp.onCreate, RebindReceiver and the Debug page. */
@RunWith(RobolectricTestRunner::class)
class StartupTest {
    /**
     * An empty rule creates no activity: each test launches MainActivity or sets content itself,
     * and the node queries then search that hierarchy.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MoneyApp>()
    /**
     * These are getters, not stored values, so every access goes through the container as it is at
     * that moment.
     */
    private val db get() = app.container.database
    private val prefs get() = app.container.settings
    private val am = app.getSystemService(AlarmManager::class.java)!!
    /**
     * Startup may already have bumped these counters, so tests compare against a snapshot and
     * never assume zero.
     */
    private val rebinds get() = prefs.getInt("rebind_request_count", 0)
    private val hardResets get() = prefs.getInt("hard_reset_count", 0)
    /**
     * 12 × 3,600,000 = 43,200,000 ms, the interval the watchdog alarm must repeat at.
     */
    private val twelveHours = 12 * 3_600_000L
    /**
     * Robolectric queues main-looper work; idling runs everything posted so far, so receivers and
     * alarm handlers have finished before the next check.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun appStartSeedsBaseRulesRebindsAndArmsWatchdog() {
        // Seeding happens after startup returns, so the rule count is awaited until it reaches the
        // seed list's size.
        val rules = await({ runBlocking { db.merchantRuleDao().getAll() } }) { it.size == CategoryEngine.SEED_RULES.size }
        // The comparison is list equality, so it checks both content and order against SEED_RULES.
        assertEquals(CategoryEngine.SEED_RULES, rules.map { it.toRuleOrNull() })
        // Startup must have asked for at least one rebind; that value becomes the baseline for the
        // alarm check.
        val start = rebinds.also { assertTrue(it >= 1) }
        // single() fails if startup armed no alarm or more than one.
        val alarm = shadowOf(am).scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP to twelveHours, alarm.type to alarm.intervalMs)
        // Firing the alarm and draining the looper must add exactly one rebind request.
        shadowOf(am).fireAlarm(alarm)
        idle()
        assertEquals(start + 1, rebinds)
    }

    @Test fun appStartMigratesIncomeAndHardResetsListener() {
        // Seeding must finish first, so the count check after the second onCreate shows that the
        // seed is not duplicated.
        await({ runBlocking { db.merchantRuleDao().count() } }) { it == CategoryEngine.SEED_RULES.size }
        // commit() writes the legacy keys synchronously, so they are in place before onCreate
        // reads them.
        prefs.edit().putFloat("monthly_income", 3200f).putInt("payday_day", 25).commit()
        val listener = ComponentName(app, NotificationCaptureService::class.java)
        // This lists the capture service as an enabled notification listener, so onCreate sees
        // listener access as granted.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", listener.flattenToString())
        val resets = hardResets
        try {
            // Calling onCreate again on the same app replays startup with the legacy prefs and
            // granted access in place.
            app.onCreate()
            // first() takes one emission, so the read is retried until the migrated row appears;
            // single() then demands exactly one income.
            val income = await({ runBlocking { db.incomeDao().observeAll().first() } }) { it.isNotEmpty() }.single()
            // The migrated income is named "Salary", with 3200f widened to 3200.0, payday 25 as
            // its day, and active.
            assertEquals(listOf("Salary", 3200.0, 25, true), listOf(income.name, income.amount, income.dayOfMonth, income.active))
            assertEquals(CategoryEngine.SEED_RULES.size, runBlocking { db.merchantRuleDao().count() })
            assertEquals(resets + 1, hardResets)
            // After the hard reset, the listener component is left enabled.
            assertEquals(COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(listener))
        } finally {
            // NotificationManagerCompat caches the last non-null value.
            Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "")
        }
    }

    @Test fun rebindReceiverAnswersUpdateAlarmAndBoot() {
        // All alarms that startup armed are cancelled, so any alarm seen later was set by the
        // receiver.
        shadowOf(am).scheduledAlarms.forEach { am.cancel(it.operation!!) }
        val start = rebinds
        // Package-replaced and ACTION_REBIND should each count one rebind; the unknown action must
        // change nothing.
        listOf(Intent.ACTION_MY_PACKAGE_REPLACED, RebindReceiver.ACTION_REBIND, "app.garsavik.action.OTHER").forEach {
            app.sendBroadcast(Intent(it)); idle()
        }
        // That makes two rebinds, and none of these three broadcasts arms an alarm.
        assertEquals(start + 2 to 0, rebinds to shadowOf(am).scheduledAlarms.size)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)); idle()
        // Boot both rebinds and re-arms the 12-hour alarm.
        assertEquals(start + 3 to twelveHours, rebinds to shadowOf(am).scheduledAlarms.single().intervalMs)
    }

    /**
     * Turns a failed assertion into false, so the check works inside waitUntil and assertTrue
     * alike.
     */
    private fun shows(text: String) = runCatching { compose.onNodeWithText(text, substring = true).assertExists() }.isSuccess

    @Suppress("DEPRECATION")
    @Test fun debugScreenShowsHealthRawRowsResetsExportsClears() {
        val t0 = 1_700_000_000_000L
        // 205 rows spaced one second apart with id 0 for auto-generation; the table keeps 200, and
        // the newest is "raw 204".
        runBlocking { repeat(205) { db.rawNotificationDao().insert(RawNotificationEntity(0, "p", "raw $it", "", t0 + it * 1_000L)) } }
        // These counters feed the skip and drop lines that are checked below.
        prefs.edit().putInt("auth_drop_count", 3).putInt("empty_shell_count", 2).commit()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { it.setContent { DebugScreen(app.container) {} } }
            // The header reads its count from the database, so it is awaited; 205 inserted and 200
            // kept.
            compose.waitUntil(5_000) { shows("已捕获: 200 条（最多留 200）") }
            listOf("raw 204", "空壳跳过: 2 次", "OTP 丢弃: 3 次", "白名单: my.com.tngdigital.ewallet, com.maybank2u.life")
                .forEach { assertTrue(it, shows(it)) }
            val resets = hardResets
            compose.onNodeWithText("硬重置通知监听").performClick()
            // No wait is used here: the reset counter must already be bumped once the click is
            // processed.
            assertEquals(resets + 1, hardResets)

            // FileProvider keeps its roots per authority across tests; each Robolectric test has its own cache dir.
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
            compose.onNodeWithContentDescription("导出 dump").performClick()
            // Export runs asynchronously, so the started-activity queue is polled until a chooser
            // shows up.
            var chooser: Intent? = null
            compose.waitUntil(5_000) {
                // nextStartedActivity returns null once the queue is empty, which ends the
                // sequence; earlier non-chooser intents are consumed.
                chooser = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
                chooser != null
            }
            // The chooser wraps the real send intent, which carries the dump's content URI as its
            // stream.
            val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            // The authority must be the app's FileProvider, or the resolver read below cannot open
            // the file.
            assertEquals(Intent.ACTION_SEND to "app.garsavik.fileprovider", send.action to uri.authority)
            val dump = app.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
            // The dump must report the 200 kept rows and include the newest title, so it was built
            // after the trim.
            assertTrue(dump, dump.contains("200 raw notifications") && dump.contains("title: raw 204"))

            compose.onNodeWithContentDescription("清空").performClick()
            // Clearing empties the raw table, and the header falls to 0.
            compose.waitUntil(5_000) { shows("已捕获: 0 条") }
        }
    }
}
