/*
 * Exercises the savings space from the outside. Most tests seed goals or wall entries, open
 * MainActivity on the space tab with 2000 in TNG, then drive dialogs by their labels and read the
 * results back from goalDao, the care-day DAO and settings. Two tests draw the decor view into a
 * bitmap to sample pixel colours, which needs native graphics mode. The last test calls
 * onSavedChanged directly with its own state holders and checks the milestone keys, written as
 * goalId:percent, that the deposit test also finds persisted under goal_milestones_shown.
 */
package app.garsavik.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.garsavik.MainActivity
import app.garsavik.MoneyApp
import app.garsavik.data.*
import app.garsavik.engine.GuyKind
import app.garsavik.parse.Direction
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The Space tab's jobs through MainActivity, then the milestone rule they rest on. */
@RunWith(RobolectricTestRunner::class)
class GoalsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * This is a getter, so the container is looked up from the application each time it is used
     * rather than captured when the test object is built.
     */
    private val c get() = ApplicationProvider.getApplicationContext<MoneyApp>().container
    private val goalDao get() = c.database.goalDao()

    // Opens the Space tab with 2000 in TNG (buffer 500 by default) after [seed] has run.
    private fun openSpace(seed: suspend () -> Unit = {}): ActivityScenario<MainActivity> {
        c.settings.edit().putBoolean("onboarding_done", true).putFloat("initial_tng", 2000f).commit()
        // Seeding runs to completion before launch, so the screen's first load already contains
        // the rows.
        runBlocking { seed() }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription("空间").performClick()
        compose.waitForIdle()
        return scenario
    }

    // The drawn colour at the middle of a wall cell's guy image (10 dp padding + half the 68 dp disc).
    private fun guyPixel(s: ActivityScenario<MainActivity>, name: String): Int {
        compose.waitForIdle()
        // These are the bounds of the guy's name label in window pixels; the sample point is
        // measured from the label's top edge and horizontal centre.
        val b = compose.onNodeWithText(name).fetchSemanticsNode().boundsInWindow
        var px = 0
        // onActivity runs the block on the main thread before returning, so px holds the sampled
        // colour once it returns.
        s.onActivity { a ->
            val v = a.window.decorView
            // Draws the whole decor view into a fresh ARGB bitmap; with native graphics this
            // produces real pixels to compare.
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            // The dp offset is converted with the display density. At density 2, for example, 44
            // dp puts the sample 88 px below the label's top.
            px = bmp.getPixel(b.center.x.toInt(), (b.top + 44 * a.resources.displayMetrics.density).toInt())
        }
        return px
    }

    /**
     * The deadline is stored as an epoch day, or null when there is none; createdAt is a fixed 1.
     */
    private fun goal(name: String, target: Double, saved: Double, monthly: Double = 0.0, deadline: LocalDate? = null) =
        GoalEntity(name = name, targetAmount = target, savedAmount = saved, monthlyContribution = monthly, createdAt = 1L, deadline = deadline?.toEpochDay())

    /**
     * Reads the first emission of the goal list, which is the current table contents.
     */
    private fun goals() = runBlocking { goalDao.observeAll().first() }

    private fun waitText(text: String) = compose.waitUntil(5000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)

    // Scrolls the Space list to the item with [text] once it has loaded.
    private fun show(text: String) = compose.waitUntil(5000) {
        // performScrollToNode throws while no item has the text yet, so runCatching turns that
        // failure into a retry until the list has loaded.
        runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }.isSuccess
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun wallCountsOpenedGuysWiltsAndOpensDetail() {
        val s = openSpace {
            val dao = c.database.guyDao()
            // Two opened copies of one kind, plus one unopened copy of another kind.
            dao.insert(GuyEntity(kind = GuyKind.BLOOP, earnedDate = 1, drawnDate = 1, opened = true))
            dao.insert(GuyEntity(kind = GuyKind.BLOOP, earnedDate = 2, drawnDate = 2, opened = true))
            dao.insert(GuyEntity(kind = GuyKind.NOMNOM, earnedDate = 3, drawnDate = 3, opened = false))
        }
        // The expected counts imply ten slots. Only the opened kind counts (1/10) and shows ×2 for
        // its two copies, while the unopened one leaves nine slots showing ???.
        waitText("1/10")
        compose.onNodeWithText("×2").assertExists()
        assertEquals(9, compose.onAllNodesWithText("???").fetchSemanticsNodes().size)
        // This baseline colour is taken before any overspending, for comparison once the budget is
        // broken.
        val fresh = guyPixel(s, "布鲁")
        // Yesterday's 50 beat a manual daily budget of 10, so the guys wilt (drawn darker).
        c.settings.edit().putFloat("manual_daily_budget", 10f).commit()
        // Noon yesterday in the system zone keeps the spend inside yesterday whatever the zone is.
        val noon = LocalDate.now().minusDays(1).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        runBlocking {
            c.database.transactionDao().insert(TransactionEntity(source = "TNG", amount = 50.0, direction = Direction.OUT,
                merchant = "店", timestamp = noon, status = Status.VERIFIED, confidence = Confidence.HIGH, rawText = ""))
        }
        // Wilting is checked as a lower red channel at the same sample point. It is polled because
        // the change arrives asynchronously.
        compose.waitUntil(5000) { Color.red(guyPixel(s, "布鲁")) < Color.red(fresh) }
        tap("布鲁")
        // Tapping a wall cell opens its detail, which shows the kind's display name and how it was
        // earned.
        waitText("How I got one: 第一天记账就遇见你")
        compose.onNodeWithText("Bloop").assertExists()
    }

    @Test fun addGoalStoresDeadlineAsEpochDay() {
        openSpace()
        show("定下第一个目标")
        tap("定下第一个目标")
        type("名字", "旅行")
        type("目标金额 (RM)", "1000")
        type("每月存入 (RM)", "100")
        // A three-digit year is rejected with a hint that shows the expected format.
        type("目标日期 (dd/MM/yyyy, 可空)", "18/12/203")
        tap("保存")
        compose.onNodeWithText("日期看不懂——试试 18/12/2026").assertExists()
        // Single-digit day and month are accepted: 8/1/2030 parses as 8 January 2030.
        type("目标日期 (dd/MM/yyyy, 可空)", "8/1/2030")
        tap("保存")
        compose.waitUntil(5000) { goals().isNotEmpty() }
        val g = goals().single()
        // All four values are compared as doubles in one list; savedAmount starts at 0 for a new
        // goal.
        assertEquals(listOf(1000.0, 0.0, 100.0, LocalDate.of(2030, 1, 8).toEpochDay().toDouble()),
            listOf(g.targetAmount, g.savedAmount, g.monthlyContribution, g.deadline!!.toDouble()))
        show("旅行")
    }

    @Test fun editThenDeleteGoal() {
        openSpace { goalDao.insert(goal("旧名", 1000.0, 0.0)) }
        show("旧名")
        // Tapping a goal card opens its edit dialog, which is also where delete is reached later.
        tap("旧名")
        type("名字", "新名")
        tap("保存")
        compose.waitUntil(5000) { goals().single().name == "新名" }
        show("新名")
        tap("新名")
        tap("删除")
        // After deletion the empty-state prompt comes back.
        compose.waitUntil(5000) { goals().isEmpty() }
        show("定下第一个目标")
    }

    @Test fun depositIsCappedThenSavedWithCareDay() {
        // 2000 − 500 buffer − 1200 saved in a finished goal (listed last) leaves 300 to deposit.
        openSpace { goalDao.insert(goal("旅行", 1000.0, 0.0)); goalDao.insert(goal("其他", 1200.0, 1200.0)) }
        show("存钱进目标")
        // Both cards carry this button, and the first one belongs to 旅行.
        compose.onAllNodesWithText("存钱进目标")[0].performClick()
        // 301 is one over the 300 cap, so the cap message appears.
        type("手输金额 (RM)", "301")
        compose.onNodeWithText("超过上限——现在最多能存 RM 300.00").assertExists()
        type("手输金额 (RM)", "250")
        tap("存 RM 250")
        compose.waitUntil(5000) { goals().first { it.name == "旅行" }.savedAmount == 250.0 }
        // A successful deposit also records today as a care day.
        compose.waitUntil(5000) { runBlocking { c.careDayDao.observeAll().first() } == listOf(LocalDate.now().toString()) }
        // 250 of 1000 is 25%, so exactly one milestone key, goalId:25, is persisted.
        assertEquals("${goals()[0].id}:25", c.settings.getString("goal_milestones_shown", ""))
    }

    @Test fun fillingAGoalCelebrates() {
        openSpace { goalDao.insert(goal("相机", 100.0, 60.0)) }
        show("存钱进目标")
        tap("存钱进目标")
        // 全部 fills in the 40 still missing from 100. That is well under the 2000 − 500 − 60 = 1440
        // cap, as the button label then confirms.
        tap("全部")
        tap("存 RM 40")
        waitText("相机 达成！")
        tap("太好了")
        compose.waitUntil(5000) { compose.onAllNodesWithText("相机 达成！").fetchSemanticsNodes().isEmpty() }
        // Reaching the target shows a celebration dialog; after it is dismissed the goal stays
        // exactly full.
        assertEquals(100.0, goals().single().savedAmount, 0.0)
    }

    @Test fun goalCardShowsPaceAndDeadline() {
        val today = LocalDate.now()
        // 600 left at 300 a month (10 a day) lands in 60 days: 30 days after a deadline 30 days out.
        openSpace { goalDao.insert(goal("房子", 1000.0, 400.0, 300.0, today.plusDays(30))); goalDao.insert(goal("车", 500.0, 0.0)) }
        val pace = today.plusDays(60)
        // The expected pace date leaves out the year only when it falls in the current year.
        val fmt = if (pace.year == today.year) "M月d日" else "yyyy年M月d日"
        show("照这个速度 · " + pace.format(DateTimeFormatter.ofPattern(fmt)))
        // The deadline is printed as day/month, followed by the gap to the pace date in days late.
        compose.onNodeWithText("截止 " + today.plusDays(30).format(DateTimeFormatter.ofPattern("d/M")) + " · 晚 30 天").assertExists()
        // A goal with no monthly contribution shows a prompt to set one instead of a pace date.
        show("设个每月存入")
    }

    @Test fun milestonesToastOncePerGoalAndThreshold() {
        // Local state holders let onSavedChanged be called and inspected without any UI.
        val celebrating = mutableStateOf<GoalEntity?>(null)
        // 7:25 marks goal 7's 25% milestone as already shown.
        val shown = mutableStateOf(setOf("7:25"))
        val toast = mutableStateOf<String?>(null)
        val g = goal("书", 1000.0, 0.0).copy(id = 7)
        // 0 → 800 crosses 25 (already shown), 50 and 75: the highest new one is toasted.
        onSavedChanged(c, celebrating, shown, toast, g, 800.0)
        assertEquals("「书」存到 75% 了，快了", toast.value)
        assertEquals(setOf("7:25", "7:50", "7:75"), shown.value)
        assertEquals("7:25,7:50,7:75", c.settings.getString("goal_milestones_shown", ""))
        assertEquals(null, celebrating.value)
        // Crossing 50 again stays silent; reaching the target celebrates.
        toast.value = null
        onSavedChanged(c, celebrating, shown, toast, g.copy(savedAmount = 400.0), 1000.0)
        assertEquals(null, toast.value)
        assertEquals(1000.0, celebrating.value!!.savedAmount, 0.0)
        // A deposit into an already full goal does not celebrate again; a zero target never fires.
        celebrating.value = null
        onSavedChanged(c, celebrating, shown, toast, g.copy(savedAmount = 1000.0), 1100.0)
        // A fresh empty set keeps the zero-target case apart from the keys collected above.
        onSavedChanged(c, celebrating, mutableStateOf(emptySet()), toast, g.copy(targetAmount = 0.0), 5.0)
        assertTrue(celebrating.value == null && toast.value == null)
    }
}
