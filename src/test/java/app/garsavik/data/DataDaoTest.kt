/*
 * Exercises each Room DAO against its own in-memory MoneyDatabase, built under a plain Application
 * so MoneyApp's startup seeding never runs. Each test inserts rows through one DAO, then reads
 * them back with a suspend getter or the first emission of a Flow. The checks cover ordering,
 * filters, the duplicate window, trimming, upserts and deletes. The tx helper fills every ledger
 * field with a default, so each case varies only what it tests.
 */
package app.garsavik.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.garsavik.engine.GuyKind
import app.garsavik.parse.Direction
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataDaoTest {
    /**
     * JUnit makes a new instance per test, so every test gets an empty in-memory database that
     * vanishes on close.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext<Application>(), MoneyDatabase::class.java).build()

    @After fun close() = db.close()

    /**
     * Defaults are OBSERVED, not a transfer, timestamp 1,000,000 ms and source TNG; merchant,
     * confidence and rawText are fixed.
     */
    private fun tx(amount: Double, dir: Direction, status: Status = Status.OBSERVED, transfer: Boolean = false, t: Long = 1_000_000, source: String = "TNG") =
        TransactionEntity(source = source, amount = amount, direction = dir, merchant = "M", timestamp = t, status = status, confidence = Confidence.HIGH, internalTransfer = transfer, rawText = "")

    @Test fun transactionsDuplicateWindowAndNetFlowExclusions() = runBlocking {
        val dao = db.transactionDao()
        dao.insert(tx(12.34, Direction.OUT))
        // Wrapping the suspend call in runBlocking lets the six probes sit in one plain list.
        fun dup(amount: Double, t: Long, dir: Direction = Direction.OUT, src: String = "TNG") = runBlocking { dao.countDuplicates(src, amount, dir, t) }
        // Against the stored 12.34 OUT TNG row at 1,000,000: 12.344 at +120,000 ms and 12.34 at
        // −120,000 ms match. 12.35 does not, nor does one ms past +120 s, the other direction, or
        // another source.
        assertEquals(listOf(1, 1, 0, 0, 0, 0), listOf(dup(12.344, 1_120_000), dup(12.34, 880_000), dup(12.35, 1_000_000), dup(12.34, 1_120_001), dup(12.34, 1_000_000, Direction.IN), dup(12.34, 1_000_000, src = "Maybank")))
        // The ledger is cleared, so the duplicate row plays no part in the net-flow sums.
        dao.deleteAll()
        dao.insert(tx(100.0, Direction.IN))
        dao.insert(tx(30.0, Direction.OUT, Status.VERIFIED))
        dao.insert(tx(20.0, Direction.OUT, transfer = true))
        dao.insert(tx(5.0, Direction.OUT, Status.NEEDS_REVIEW))
        dao.insert(tx(50.0, Direction.IN, Status.IGNORED))
        // 100 in − 30 VERIFIED out = 70: the transfer, the NEEDS_REVIEW 5 and the IGNORED 50 in
        // are all left out.
        assertEquals(70.0, dao.observeNetFlow().first(), 1e-9)
        // Only the VERIFIED 30 is listed: the transfer and the NEEDS_REVIEW row are excluded here
        // too.
        assertEquals(listOf(30.0), dao.observeOutflowsSince(0).first().map { it.amount })
    }

    @Test fun rawNotificationsKeepTheNewest200NewestFirst() = runBlocking {
        val dao = db.rawNotificationDao()
        // 201 rows with timestamps 1,000 to 201,000 ms, one past the 200-row cap.
        for (i in 1..201) dao.insert(RawNotificationEntity(packageName = "p", title = "t$i", text = "x", timestamp = i * 1000L))
        val recent = dao.observeRecent().first()
        // Expects 200 rows, newest first from 201,000, with the oldest (1,000) gone, so the last
        // is 2,000.
        assertEquals(listOf(200, 201_000L, 2_000L), listOf(recent.size.toLong(), recent.first().timestamp, recent.last().timestamp))
        // getAll also sees 200, so the oldest row is deleted, not just left out of the recent
        // query.
        assertEquals(200, dao.getAll().size)
        dao.clear()
        assertEquals(0, dao.getAll().size)
    }

    @Test fun merchantRulesUserFirstAndDeleteOnlyUserRulesOfCategory() = runBlocking {
        val dao = db.merchantRuleDao()
        // b and d are user rules; d alone is filed under transport.
        listOf("a" to false, "b" to true, "c" to false, "d" to true).forEach { (p, user) ->
            dao.insert(MerchantRuleEntity(pattern = p, category = if (p == "d") "transport" else "food", isUserDefined = user, createdAt = 0))
        }
        // User rules come first, then the others, each group keeping insertion order.
        assertEquals(listOf("b", "d", "a", "c"), dao.getAll().map { it.pattern })
        dao.deleteUserRulesForCategory("food")
        // Only b goes: a and c are food but not user rules, and d is a user rule under another
        // category.
        assertEquals(listOf("d", "a", "c"), dao.getAll().map { it.pattern })
        assertEquals(3, dao.count())
    }

    @Test fun billsAndIncomeOrderFilterUpdateDelete() = runBlocking {
        val bills = db.billDao()
        // insert returns the generated id, which is copied into the entity so update and delete
        // below hit the stored row.
        val rent = BillEntity(id = bills.insert(BillEntity(name = "rent", amount = 900.0, dayOfMonth = 1, createdAt = 0)), name = "rent", amount = 900.0, dayOfMonth = 1, createdAt = 0)
        bills.insert(BillEntity(name = "gym", amount = 80.0, dayOfMonth = 20, active = false, createdAt = 0))
        bills.insert(BillEntity(name = "phone", amount = 40.0, dayOfMonth = 5, createdAt = 0))
        // Bills sort by day of month (1, 5, 20), whether active or not.
        assertEquals(listOf("rent", "phone", "gym"), bills.observeAll().first().map { it.name })
        bills.update(rent.copy(active = false))
        // Once rent is deactivated, phone is the only active bill; gym was inactive from the
        // start.
        assertEquals(listOf("phone"), bills.observeActive().first().map { it.name })
        bills.delete(rent)
        // delete matches rent by its copied id.
        assertEquals(listOf("phone", "gym"), bills.observeAll().first().map { it.name })

        val income = db.incomeDao()
        val pay = IncomeEntity(id = income.insert(IncomeEntity(name = "pay", amount = 3000.0, dayOfMonth = 25, createdAt = 0)), name = "pay", amount = 3000.0, dayOfMonth = 25, createdAt = 0)
        income.insert(IncomeEntity(name = "side", amount = 200.0, dayOfMonth = 10, active = false, createdAt = 0))
        // Incomes also sort by day of month: side on the 10th comes before pay on the 25th.
        assertEquals(listOf("side", "pay"), income.observeAll().first().map { it.name })
        assertEquals(listOf("pay"), income.observeActive().first().map { it.name })
        income.update(pay.copy(amount = 3200.0))
        assertEquals(3200.0, income.observeActive().first().single().amount, 1e-9)
        income.delete(pay)
        // count includes the inactive side income.
        assertEquals(1, income.count())
    }

    @Test fun goalsUnfinishedFirstNewestFirstAndRoundTrip() = runBlocking {
        val dao = db.goalDao()
        fun goal(name: String, target: Double, saved: Double, at: Long, deadline: Long? = null) =
            GoalEntity(name = name, targetAmount = target, savedAmount = saved, monthlyContribution = 10.0, createdAt = at, deadline = deadline)
        val old = goal("old", 100.0, 0.0, 1, deadline = 20_000)
        val oldId = dao.insert(old)
        dao.insert(goal("done", 50.0, 50.0, 3))
        dao.insert(goal("zero", 0.0, 0.0, 2))
        // "zero" (0 of 0) sorts with "old" ahead of the completed "done"; between those two, the
        // newer createdAt (2) comes first.
        assertEquals(listOf("zero", "old", "done"), dao.observeAll().first().map { it.name })
        // Filling old to its target and clearing the deadline moves it among finished goals.
        dao.update(old.copy(id = oldId, savedAmount = 100.0, deadline = null))
        val all = dao.observeAll().first()
        // Among finished goals, newer createdAt comes first: done (3) before old (1).
        assertEquals(listOf("zero", "done", "old"), all.map { it.name })
        // A deadline set back to null round-trips as null.
        assertNull(all.last().deadline)
        dao.delete(all.last())
        assertEquals(2, dao.observeAll().first().size)
    }

    @Test fun anchorsLatestByTimestampAndCustomCategoriesDeleteByName() = runBlocking {
        val anchors = db.balanceAnchorDao()
        // With no anchors, the Flow emits null rather than failing.
        assertNull(anchors.observeLatest().first())
        anchors.insert(BalanceAnchorEntity(source = "manual", reportedBalance = 50.0, appBalanceAtTime = 40.0, timestamp = 200))
        anchors.insert(BalanceAnchorEntity(source = "manual", reportedBalance = 10.0, appBalanceAtTime = 40.0, timestamp = 100))
        // Latest means highest timestamp, not last inserted: the 200 row wins over the
        // later-inserted 100.
        assertEquals(50.0, anchors.observeLatest().first()!!.reportedBalance, 1e-9)

        val cats = db.customCategoryDao()
        listOf("pets" to 3L, "gifts" to 1L, "pets" to 2L).forEach { (n, at) -> cats.insert(CustomCategoryEntity(name = n, createdAt = at)) }
        // Duplicate names are stored as separate rows; gifts precedes both pets rows.
        assertEquals(listOf("gifts", "pets", "pets"), cats.observeAll().first().map { it.name })
        // Every row with that name is removed.
        cats.deleteByName("pets")
        assertEquals(listOf("gifts"), cats.observeAll().first().map { it.name })
    }

    @Test fun careDayUpsertReplacesNoteAndGuysListNewestDrawnFirst() = runBlocking {
        val day = LocalDate.of(2025, 5, 10)
        db.careDayDao().upsert(day, "first")
        // A second upsert for the same date must replace the note, not add a row.
        db.careDayDao().upsert(day, "second")
        // The raw query reads every row of care_days, so a duplicate would show up as a second
        // note.
        val notes = db.openHelper.readableDatabase.query("SELECT note FROM care_days").use { c -> List(c.count) { c.moveToPosition(it); c.getString(0) } }
        assertEquals(listOf("second"), notes)

        val guys = db.guyDao()
        guys.recordDraw(GuyKind.BLOOP, earnedDate = 1, drawnDate = 9)
        guys.recordDraw(GuyKind.NOMNOM, earnedDate = 2, drawnDate = 3)
        // Newest drawnDate comes first (9 then 3), even though earnedDate runs the other way.
        assertEquals(listOf(9L, 3L), guys.observeAll().first().map { it.drawnDate })
    }
}
