/*
 * Drives the forecast tab end to end under Robolectric. Each test seeds settings and the database,
 * launches MainActivity, switches to the tab and then waits on visible texts, so every check
 * follows data from the DAOs through to the screen. The expected figures come from one fixed
 * scenario: 1000 starting plus a 200 inflow gives 1200 now, rent of 900 two days out drops that to
 * 300, and pay of 3000 five days out lifts it to 3300. The last test edits this scenario through
 * the UI and checks both the redrawn forecast and the stored rows.
 */
package app.garsavik.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.garsavik.MainActivity
import app.garsavik.MoneyApp
import app.garsavik.data.BillEntity
import app.garsavik.data.Confidence
import app.garsavik.data.IncomeEntity
import app.garsavik.data.Status
import app.garsavik.data.TransactionEntity
import app.garsavik.parse.Direction
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

/** The 未来 tab through MainActivity: balance 1000 + 200 net, rent 900 in 2 days, pay 3000 in 5. */
@RunWith(RobolectricTestRunner::class)
class FutureScreenTest {
    /**
     * The empty rule starts no activity; it only gives access to whatever Compose hierarchy
     * ActivityScenario brings up in open().
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val c = ApplicationProvider.getApplicationContext<MoneyApp>().container
    private val db = c.database
    /**
     * These dates come from the real clock when the test object is built, so the seeded
     * day-of-month values and the expected labels agree within one run.
     */
    private val today = LocalDate.now()
    private val rentDay = today.plusDays(2)
    private val payDay = today.plusDays(5)
    /**
     * Builds labels such as 3月5日 from the month and day with no zero padding, to match what the
     * screen is expected to print.
     */
    private fun md(d: LocalDate) = "${d.monthValue}月${d.dayOfMonth}日"
    private fun count(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size
    /**
     * Polls the semantics tree for up to 5 seconds because data reaches the screen asynchronously
     * from the database; waitUntil throws if the time runs out.
     */
    private fun shown(text: String) = compose.waitUntil(5000) { count(text) > 0 }
    private fun gone(text: String) = compose.waitUntil(5000) { count(text) == 0 }
    private fun click(text: String) = compose.onNode(hasText(text)).performClick()
    /**
     * Scrolls first so that rows further down a list are composed before the click.
     */
    private fun tap(text: String) = compose.onNode(hasText(text)).performScrollTo().performClick()
    /**
     * Text fields are picked by position among all editable nodes; in the add dialog, index 0 is
     * the name, 1 the amount and 2 the day.
     */
    private fun field(i: Int, text: String) = compose.onAllNodes(hasSetTextAction())[i].performTextReplacement(text)

    private fun open() {
        // commit() writes synchronously, so both values are in place before the activity reads
        // them; onboarding_done skips the onboarding flow.
        c.settings.edit().putBoolean("onboarding_done", true).putFloat("initial_tng", 1000f).commit()
        runBlocking {
            // An observed 200 inflow on top of the 1000 initial TNG balance gives the 1200 current
            // balance that the forecast starts from.
            db.transactionDao().insert(TransactionEntity(source = "TNG", amount = 200.0, direction = Direction.IN, merchant = "X",
                timestamp = System.currentTimeMillis(), status = Status.OBSERVED, confidence = Confidence.HIGH, rawText = ""))
            db.billDao().insert(BillEntity(name = "房租", amount = 900.0, dayOfMonth = rentDay.dayOfMonth, createdAt = 0))
            db.incomeDao().insert(IncomeEntity(name = "工资", amount = 3000.0, dayOfMonth = payDay.dayOfMonth, createdAt = 0))
        }
        // Launched only after all seeding, so the first composition already sees the rows.
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription("未来").performClick()
    }

    @Test fun forecastMarksTheLowPointAgainstTheBufferAndExplains() {
        open()
        // 300 is the low point: 1200 minus the 900 rent, reached before the pay arrives.
        shown("RM 300")
        shown("${md(rentDay)} · 现在 RM 1,200.00")
        // 300 is under the 500 buffer, so the screen is expected to use the below-buffer wording.
        shown("会跌破安全缓冲 RM 500")
        compose.onNodeWithContentDescription("说明").performScrollTo().performClick()
        shown("这张图怎么看")
        click("知道了")
        // The dialog counts as dismissed once its title has left the tree.
        gone("这张图怎么看")
    }

    @Test fun comingUpShowsBalanceAfterEachEventAndPickingADayMarksIt() {
        open()
        // Each upcoming event lists the balance left after it: 1200 − 900 = 300, then 300 + 3000 =
        // 3300.
        shown("${md(rentDay)} · 之后 RM 300.00")
        tap("${md(payDay)} · 之后 RM 3,300.00")
        shown("${md(payDay)} 余额 RM 3,300.00")
    }

    @Test fun billsAndIncomesAreCheckedAddedSwitchedOffAndDeleted() {
        open()
        shown("RM 300")
        compose.onNodeWithContentDescription("添加账单或收入").performScrollTo().performClick()
        click("收入")
        shown("添加收入")
        field(1, "abc"); field(2, "40"); click("保存")
        // abc is not a number and 40 is outside 1..31, so saving is refused and both errors are
        // expected on screen at once.
        shown("金额要是大于 0 的数字"); shown("几号要在 1 到 31 之间")
        val tomorrow = today.plusDays(1).dayOfMonth
        field(0, "奖金"); field(1, "500"); field(2, "$tomorrow"); click("保存")
        gone("添加收入")
        // The forecast follows at once: 1200 + 500 tomorrow, then rent leaves 800.
        shown("明天 · 之后 RM 1,700.00")
        shown("RM 800")
        shown("一直高于安全缓冲 RM 500")
        // Sorting by id gives insertion order: the seeded pay comes first and the new bonus
        // second.
        assertEquals(listOf("工资", "奖金"), runBlocking { db.incomeDao().observeAll().first() }.sortedBy { it.id }.map { it.name })

        tap("每月 ${rentDay.dayOfMonth} 号")
        shown("编辑账单")
        // The only toggle in the edit dialog is the bill's switch. Saving turns rent off, so its
        // row drops out of the upcoming list while staying in the bill list marked as closed.
        compose.onNode(isToggleable()).performClick()
        click("保存")
        shown("每月 ${rentDay.dayOfMonth} 号 · 已关闭")
        gone("${md(rentDay)} · 之后 RM 800.00")
        assertEquals(false, runBlocking { db.billDao().observeAll().first() }.single().active)

        tap("每月 ${rentDay.dayOfMonth} 号 · 已关闭")
        compose.onNodeWithText("删除").performClick()
        gone("房租")
        // Deleting removes the row from the table, not just from the screen.
        assertEquals(0, runBlocking { db.billDao().observeAll().first() }.size)
    }
}
