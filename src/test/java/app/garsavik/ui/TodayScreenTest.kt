/*
 * Drives the Today tab through MainActivity with a manual budget of 50 a day, seeding spends, care
 * days, goals, anchors and review rows directly through the DAOs. Tests wait for figures and cards
 * to appear, act on them, and read the effects back from the database and settings, so each
 * expected amount is the budget arithmetic worked through the seeded rows. One test replaces the
 * activity content with the plant mascot alone and samples a drawn pixel.
 */
package app.garsavik.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.compose.setContent
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.garsavik.MainActivity
import app.garsavik.MoneyApp
import app.garsavik.SettingsKeys
import app.garsavik.data.BalanceAnchorEntity
import app.garsavik.data.Confidence
import app.garsavik.data.GoalEntity
import app.garsavik.data.Status
import app.garsavik.data.TransactionEntity
import app.garsavik.parse.Direction
import app.garsavik.ui.components.PlantMascot
import app.garsavik.ui.theme.leaf
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.LocalDate
import java.time.ZoneId

/** The 今天 tab as RootNav shows it, with the first commit's engine working out the figures. */
@RunWith(RobolectricTestRunner::class)
// Tall but default width: a wider window makes a dialog with a text field never idle
// (robolectric/robolectric#8460).
@Config(qualifiers = "h1400dp")
class TodayScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val container = ApplicationProvider.getApplicationContext<MoneyApp>().container
    private val db = container.database
    private val today = LocalDate.now()
    /**
     * One day in milliseconds, used to age balance anchors.
     */
    private val dayMs = 86_400_000L

    /**
     * Inserts a TNG outflow at noon the given number of days back and returns the insert's result,
     * which callers use as the row id; coverageDays spreads one payment over several days.
     */
    private fun spend(amount: Double, daysAgo: Long, days: Int = 1, status: Status = Status.OBSERVED, merchant: String = "KEDAI") =
        runBlocking {
            val ts = today.minusDays(daysAgo).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            db.transactionDao().insert(TransactionEntity(source = "TNG", amount = amount, direction = Direction.OUT,
                merchant = merchant, timestamp = ts, status = status, confidence = Confidence.HIGH, coverageDays = days, rawText = ""))
        }

    private fun open(checkinDays: Int = 0): ActivityScenario<MainActivity> {
        // The budget of 50 is manual; the check-in interval defaults to 0, which check-in tests
        // treat as off.
        container.settings.edit().putBoolean("onboarding_done", true).putFloat(SettingsKeys.MANUAL_DAILY_BUDGET, 50f)
            .putInt(SettingsKeys.CHECKIN_INTERVAL_DAYS, checkinDays).commit()
        return ActivityScenario.launch(MainActivity::class.java)
    }
    private fun tx(id: Long) = runBlocking { db.transactionDao().getAll().first { it.id == id } }
    private fun anchor() = runBlocking { db.balanceAnchorDao().observeLatest().first() }
    private fun waitFor(cond: () -> Boolean) = compose.waitUntil(5_000) { cond() }
    /**
     * part switches to substring matching instead of whole-text equality.
     */
    private fun count(text: String, part: Boolean = false) = compose.onAllNodes(hasText(text, part)).fetchSemanticsNodes().size
    private fun shown(text: String, part: Boolean = false) = waitFor { count(text, part) > 0 }
    private fun gone(text: String) = waitFor { count(text) == 0 }
    /**
     * Waits for the hero, then lets both real and Compose time pass, so a card that shows up late
     * is counted before its absence is asserted.
     */
    private fun settled() { shown("今天还能花"); Thread.sleep(300); compose.waitForIdle() }
    /**
     * Assumes exactly one editable field is on screen, as in the budget and check-in dialogs.
     */
    private fun type(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    @Test fun heroShowsLeftTodayStoryAndStreakAndSetsTheBudget() {
        spend(12.5, 0); spend(300.0, 0, days = 30)
        runBlocking { container.careDayDao.upsert(today.minusDays(3)) }
        open()
        // 50 − 12.50 − 300/30; three quiet days back to the care day make a streak of 3.
        shown("RM 27.50")
        shown("连续 3 天守住，植物很开心。")
        compose.onNodeWithText("连续 3 天").assertExists()
        // The budget row opens a dialog; saving 40 recomputes the hero as 40 − 12.50 − 10 = 17.50.
        compose.onNodeWithText("每日预算 RM 50.00（手动）").performClick()
        type("40"); compose.onNodeWithText("保存").performClick()
        shown("RM 17.50")
        assertEquals(40f, container.settings.getFloat(SettingsKeys.MANUAL_DAILY_BUDGET, 0f))
        // Blank is automatic; without incomes there is no automatic budget.
        compose.onNodeWithText("每日预算 RM 40.00（手动）").performClick()
        // Blank text clears the manual budget, and with no incomes the row reports it as unset.
        type(""); compose.onNodeWithText("保存").performClick()
        shown("每日预算 未设置（自动）")
        compose.onNodeWithContentDescription("设置").performClick()
        shown("别让它断")
    }

    @Test fun rewardOpensSpaceWithoutGoalThenFliesIntoTheGoal() {
        // Spending 20 yesterday leaves 50 − 20 = 30 unspent, the amount the reward card offers.
        spend(20.0, 1)
        open()
        // With no goal, the reward points to Space, where the empty-goal prompt appears.
        compose.onNodeWithText("先去空间建个目标").performClick()
        shown("定下第一个目标")
        runBlocking { db.goalDao().insert(GoalEntity(name = "旅行", targetAmount = 1000.0, savedAmount = 100.0, monthlyContribution = 0.0, createdAt = 1L)) }
        compose.onNodeWithContentDescription("今天").performClick()
        shown("RM 30.00")
        compose.onNodeWithText("存进「旅行」").performClick()
        // Claiming adds the 30 to the goal's 100 saved, giving 130, and records today as a care
        // day.
        waitFor { runBlocking { db.goalDao().observeAll().first().single().savedAmount } == 130.0 }
        waitFor { today.toString() in runBlocking { container.careDayDao.observeAll().first() } }
        // Claimed once: the card is gone for the day.
        gone("存进「旅行」")
        // The stored settled day is yesterday's epoch day, the day the reward was for.
        assertEquals(today.minusDays(1).toEpochDay(), container.settings.getLong(SettingsKeys.LAST_SETTLEMENT_SHOWN, 0))
    }

    @Test fun dailyDropPlaysCeremonyAndRecordsYesterdaysGuyOnce() {
        open()
        // Opening the drop leads to a collect step, and collecting marks yesterday's guy as
        // opened.
        compose.onNodeWithText("打开").performClick()
        shown("收下")
        compose.onNodeWithText("收下").performClick()
        waitFor { runBlocking { db.guyDao().getByEarnedDate(today.minusDays(1).toEpochDay())?.opened } == true }
        gone("每日掉落")
    }

    @Test fun coverageSpreadsThePaymentOverTheChosenDays() {
        val id = spend(300.0, 0)
        open()
        // Choosing 30 days spreads the payment: 300 / 30 = 10 per day, which leaves 50 − 10 = 40
        // today.
        compose.onNodeWithText("30 天").performScrollTo().performClick()
        waitFor { tx(id).coverageDays == 30 }
        shown("每天算 RM 10.00")
        shown("RM 40.00")
    }

    @Test fun triageFilesTheNewestReviewRowAndLearnsItsRule() {
        spend(5.0, 1, status = Status.NEEDS_REVIEW, merchant = "OLD SHOP")
        val id = spend(8.0, 0, status = Status.NEEDS_REVIEW, merchant = "KEDAI ABC")
        open()
        // The newest review row, today's, is the one offered first.
        compose.onNodeWithText("KEDAI ABC · RM 8.00").assertExists()
        compose.onNodeWithText("餐饮").performClick()
        shown("已记住 KEDAI ABC → 餐饮")
        // Filing sets the category key and moves the row to observed status.
        assertEquals("FOOD_DRINKS" to Status.OBSERVED, tx(id).let { it.category to it.status })
        // A merchant rule keyed by the full merchant name is learned.
        assertTrue(runBlocking { db.merchantRuleDao().getAll() }.any { it.pattern == "KEDAI ABC" && it.category == "FOOD_DRINKS" })
        // After filing, the older review row takes its place.
        shown("OLD SHOP · RM 5.00")
    }

    @Test fun checkInSavesTheReportedTngBalance() {
        container.settings.edit().putFloat(SettingsKeys.INITIAL_TNG, 100f).commit()
        spend(20.0, 0)
        // An anchor 8 days old is past the 7-day interval set below, so the check-in is due; its
        // prompt quotes the app's figure of 100 − 20 = 80.
        runBlocking { db.balanceAnchorDao().insert(BalanceAnchorEntity(source = "TNG", reportedBalance = 1.0, appBalanceAtTime = 1.0, timestamp = System.currentTimeMillis() - 8 * dayMs)) }
        open(checkinDays = 7)
        shown("TNG 里现在实际有多少？App 算的是 RM 80.00。")
        type("75.5"); compose.onNodeWithText("记下").performClick()
        waitFor { anchor()?.reportedBalance == 75.5 }
        // The anchor stores the reported amount together with the app's figure of 80 at that
        // moment.
        assertEquals("TNG" to 80.0, anchor()!!.let { it.source to it.appBalanceAtTime })
        gone("对一下账")
    }

    @Test fun checkInFollowsTheInterval() {
        // A 3-day-old anchor is due under a 2-day interval but not under 7, and 0 turns check-ins
        // off.
        runBlocking { db.balanceAnchorDao().insert(BalanceAnchorEntity(source = "TNG", reportedBalance = 1.0, appBalanceAtTime = 1.0, timestamp = System.currentTimeMillis() - 3 * dayMs)) }
        for ((days, due) in listOf(7 to false, 2 to true, 0 to false)) {
            // use closes each scenario, so the next launch starts with the new interval.
            open(checkinDays = days).use {
                settled()
                if (due) shown("对一下账") else assertEquals("interval $days", 0, count("对一下账"))
            }
        }
    }

    // From stage 2 the side leaf turns about its own middle, 4 grid units above the stem top (15).
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun plantSideLeafSitsOnTheStem() {
        // The screen is replaced with the mascot alone, so its bounds map directly onto its
        // drawing.
        open().use { s ->
            s.onActivity { it.setContent { PlantMascot(Modifier.testTag("plant"), stage = 2, size = 72.dp) } }
            val b = compose.onNodeWithTag("plant").fetchSemanticsNode().boundsInWindow
            s.onActivity { a ->
                val v = a.window.decorView
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
                // One grid unit in pixels, since the mascot is 72 units wide.
                val unit = b.width / 72
                // The point (36, 11) is the centre column, 15 − 4 = 11 units from the top, where
                // the side leaf's centre is expected.
                assertEquals(leaf.toArgb(), bmp.getPixel((b.left + 36 * unit).toInt(), (b.top + 11 * unit).toInt()))
            }
        }
    }

    @Test fun futureLinkOpensTheFutureTab() {
        open()
        compose.onNodeWithText("看看未来 30 天 ›").performClick()
        // With no bills or incomes seeded, the forecast tab shows its empty state, matched by
        // substring.
        shown("没有账单或收入", part = true)
    }
}
