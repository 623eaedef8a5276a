/*
 * Launches MainActivity against the app's container database and opens the 账本 tab. It drives the
 * day-grouped ledger and the detail sheet through Compose semantics, checking both the rendered
 * text and the stored rows. Rows are seeded as outflows at noon a given number of days back.
 * Database changes reach the UI asynchronously, so waitFor and shown poll for up to five seconds
 * before a test proceeds. One test also checks that two icon paths stay within the 24-unit
 * viewport.
 */
package app.garsavik.ui

import androidx.compose.ui.graphics.vector.VectorPath
import androidx.compose.ui.graphics.vector.toPath
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.garsavik.MainActivity
import app.garsavik.MoneyApp
import app.garsavik.categorize.CategoryEngine
import app.garsavik.data.Confidence
import app.garsavik.data.CustomCategoryEntity
import app.garsavik.data.MerchantRuleEntity
import app.garsavik.data.Status
import app.garsavik.data.TransactionEntity
import app.garsavik.data.toRuleOrNull
import app.garsavik.parse.Direction
import app.garsavik.ui.theme.AppIcons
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

/** The 账本 tab as RootNav shows it: the day-grouped list and the detail sheet's jobs. */
@RunWith(RobolectricTestRunner::class)
// Tall enough for every day group and the whole sheet; no width qualifier (robolectric#8460).
@Config(qualifiers = "h1400dp")
class ActivityScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * This is the same database MainActivity reads, so seeded rows show up in the UI.
     */
    private val db = ApplicationProvider.getApplicationContext<MoneyApp>().container.database

    private fun seed(merchant: String, amount: Double, daysAgo: Long, category: String? = null, transfer: Boolean = false) =
        runBlocking {
            // Noon local time keeps each row inside its intended calendar day.
            val ts = LocalDate.now().minusDays(daysAgo).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            // The new row's id is returned, so tests can reload that row later.
            db.transactionDao().insert(TransactionEntity(source = "TNG", amount = amount, direction = Direction.OUT,
                merchant = merchant, timestamp = ts, category = category, status = Status.OBSERVED,
                confidence = Confidence.HIGH, internalTransfer = transfer, rawText = ""))
        }

    private fun tx(id: Long) = runBlocking { db.transactionDao().getAll().first { it.id == id } }
    private fun waitFor(cond: () -> Boolean) = compose.waitUntil(5_000) { cond() }
    /**
     * Matches nodes whose text equals the given string exactly, polling until one exists.
     */
    private fun shown(text: String) = waitFor { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun openLedger() {
        // commit() stores the flag before the activity starts.
        ApplicationProvider.getApplicationContext<MoneyApp>().container.settings.edit()
            .putBoolean("onboarding_done", true).commit()
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription("账本").performClick()
    }

    @Test fun listGroupsByDayAndFiltersToReview() {
        seed("ZUS COFFEE", 12.5, 0, "FOOD_DRINKS"); seed("KEDAI ALI", 8.0, 0)
        // Today is 12.5 + 8 = 20.50; yesterday is 30 + 5 = 35.00, with the 50 transfer left out.
        seed("AEON", 30.0, 1, "GROCERIES"); seed("MCDONALD", 5.0, 1, "FOOD_DRINKS"); seed("Top Up", 50.0, 1, transfer = true)
        openLedger()
        shown("ZUS COFFEE")
        // Day totals leave the transfer out; the review pill counts the one uncategorised row.
        for (t in listOf("今天", "昨天", "−RM 20.50", "−RM 35.00")) compose.onNodeWithText(t).assertExists()
        // The pill's text must hold both the label and the count " 1".
        compose.onNode(hasText("待分类") and hasText(" 1")).performClick()
        shown("KEDAI ALI")
        // The review filter hides categorised rows, yesterday's group and the transfer.
        for (t in listOf("ZUS COFFEE", "昨天", "Top Up")) compose.onNodeWithText(t).assertDoesNotExist()
        compose.onNodeWithText("全部").performClick()
        shown("AEON")
    }

    @Test fun pickingACategoryLearnsTheMerchantRule() {
        val id = seed("SHELL CAFE", 9.0, 0)
        // Seed rules must be present, so the learned rule is tested against them.
        waitFor { runBlocking { db.merchantRuleDao().count() >= CategoryEngine.SEED_RULES.size } }
        openLedger()
        compose.onNodeWithText("SHELL CAFE").performClick()
        compose.onNodeWithText("餐饮").performClick()
        // Picking a category in the sheet writes it to the row.
        waitFor { tx(id).category == "FOOD_DRINKS" }
        shown("已记住 SHELL CAFE → 餐饮")
        // A later payment there is filed by the learned rule, over the seed SHELL → TRANSPORT.
        val rules = runBlocking { db.merchantRuleDao().getAll() }.mapNotNull { it.toRuleOrNull() }
        // Classified with every stored rule, the learned SHELL CAFE rule must win.
        assertEquals("FOOD_DRINKS", CategoryEngine.classify("Shell Cafe KLCC", rules))
    }

    @Test fun ignoreAndTransferAndBack() {
        val id = seed("KEDAI ALI", 8.0, 0)
        openLedger()
        // Each button is paired with the row text it should leave behind.
        val steps = listOf("忽略" to "其他 · 已忽略", "取消忽略" to "点按分类", "内部转账" to "内部转账 · 不计入", "不是内部转账" to "点按分类")
        for ((button, rowText) in steps) {
            // The sheet shows the merchant too: wait until only the row does.
            waitFor { compose.onAllNodes(hasText("KEDAI ALI")).fetchSemanticsNodes().size == 1 }
            compose.onNodeWithText("KEDAI ALI").performClick()
            compose.onNodeWithText(button).performClick()
            shown(rowText)
        }
        // After four toggles, the row is back to OBSERVED and not a transfer.
        assertEquals(Status.OBSERVED, tx(id).status)
        assertEquals(false, tx(id).internalTransfer)
    }

    @Test fun addAndDeleteCustomCategory() {
        seed("KEDAI ALI", 8.0, 0)
        runBlocking {
            db.customCategoryDao().insert(CustomCategoryEntity(name = "宵夜", createdAt = 1))
            db.merchantRuleDao().insert(MerchantRuleEntity(pattern = "KEDAI", category = "宵夜", isUserDefined = true, createdAt = 1))
            db.merchantRuleDao().insert(MerchantRuleEntity(pattern = "MAMAK", category = "FOOD_DRINKS", isUserDefined = true, createdAt = 1))
        }
        openLedger()
        compose.onNodeWithText("KEDAI ALI").performClick()
        compose.onNodeWithText("新分类").performClick()
        // A blank name, a built-in name and an existing one are refused; a padded name is saved
        // trimmed.
        val errors = listOf(" " to "名字不能为空", "others" to "和内置分类重名了", "宵夜" to "已经有这个分类了", " 奶茶 " to null)
        for ((name, error) in errors) {
            // The sheet's only editable field takes each candidate name in turn.
            compose.onNode(hasSetTextAction()).performTextReplacement(name)
            compose.onNodeWithText("保存").performClick()
            if (error != null) shown(error)
        }
        shown("奶茶")
        // Deleting removes the name and the user rules filed under it, nothing else.
        compose.onNodeWithText("宵夜").performTouchInput { longClick() }
        compose.onNodeWithText("删除").performClick()
        waitFor { compose.onAllNodes(hasText("宵夜")).fetchSemanticsNodes().isEmpty() }
        val rules = runBlocking { db.merchantRuleDao().getAll() }
        // The KEDAI rule under 宵夜 is gone; MAMAK under FOOD_DRINKS stays.
        assertEquals(listOf("MAMAK"), rules.filter { it.isUserDefined }.map { it.pattern })
        // The new category is stored trimmed, and 宵夜 is gone.
        assertEquals(listOf("奶茶"), runBlocking { db.customCategoryDao().observeAll().first() }.map { it.name })
    }

    // Subscriptions (Repeat) here and housing (Key) in the forecast stay inside the 24-unit grid.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun categoryIconsStayInsideTheirGrid() {
        for (icon in listOf(AppIcons.Repeat, AppIcons.Key)) {
            // The first node must be a VectorPath (the cast throws otherwise); its path data is
            // turned into a Path for its bounds.
            val b = (icon.root.first() as VectorPath).pathData.toPath().getBounds()
            // The message carries the icon's name and bounds, so a failure shows which edge is
            // out.
            assertTrue("${icon.name} $b", b.left >= 0f && b.top >= 0f && b.right <= 24f && b.bottom <= 24f)
        }
    }
}
