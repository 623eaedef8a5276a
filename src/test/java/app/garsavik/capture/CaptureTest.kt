package app.garsavik.capture

import android.app.Notification
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.test.core.app.ApplicationProvider
import app.garsavik.MoneyApp
import app.garsavik.categorize.CategoryEngine
import app.garsavik.data.Confidence.HIGH
import app.garsavik.data.Confidence.LOW
import app.garsavik.data.MerchantRuleEntity
import app.garsavik.data.RawNotificationEntity
import app.garsavik.data.Status
import app.garsavik.data.TransactionEntity
import app.garsavik.parse.Direction.IN
import app.garsavik.parse.Direction.OUT
import app.garsavik.parse.ParsedTransaction
import app.garsavik.parse.TngNotificationParser
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Polls (at most 5 s) until [ok] holds; returns the last value. */
internal fun <T> await(get: () -> T, ok: (T) -> Boolean): T {
    val end = System.currentTimeMillis() + 5_000
    var v = get()
    while (!ok(v) && System.currentTimeMillis() < end) { Thread.sleep(20); v = get() }
    return v
}

/** The listener as the system calls it, and the rules it rests on. */
@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    private val app = ApplicationProvider.getApplicationContext<MoneyApp>()
    private val db get() = app.container.database
    private val prefs get() = app.container.settings
    private val service = Robolectric.setupService(NotificationCaptureService::class.java)
    private val tng = NotificationCaptureService.PKG_TNG
    private val t0 = 1_700_000_000_000L

    @After fun stop() = service.onDestroy()

    private fun sbn(pkg: String, title: String?, text: String?, t: Long, group: String? = null, summary: Boolean = false) =
        StatusBarNotification(pkg, pkg, t.toInt(), null, 0, 0, Notification.Builder(app, "c").apply {
            title?.let { setContentTitle(it) }; text?.let { setContentText(it) }
            group?.let { setGroup(it) }; setGroupSummary(summary)
        }.build(), Process.myUserHandle(), null, t)

    private fun raws() = runBlocking { db.rawNotificationDao().getAll() }
    private fun txs() = runBlocking { db.transactionDao().getAll() }
    private fun count(key: String, n: Int) = await({ prefs.getInt(key, 0) }) { it == n }

    /** Posts and waits for its raw row (committed together with any ledger row). */
    private fun post(pkg: String, title: String?, text: String?, t: Long) {
        val before = raws().size
        service.onNotificationPosted(sbn(pkg, title, text, t))
        await(::raws) { it.size > before }
    }

    @Test fun tngPaymentStoresTransactionUserRulesBeforeSeeds() {
        await({ runBlocking { db.merchantRuleDao().count() } }) { it == CategoryEngine.SEED_RULES.size }
        runBlocking { db.merchantRuleDao().insert(MerchantRuleEntity(0, "ZUS", "SHOPPING", true, 3, 0)) }
        post(tng, "Touch 'n Go eWallet", "You have paid RM 12.50 to KFC ALAMANDA.", t0)
        post(tng, "P", "Paid RM 9 to ZUS COFFEE", t0 + 1)
        val (zus, kfc) = txs()
        assertEquals(TransactionEntity(kfc.id, "TNG", 12.5, OUT, "KFC ALAMANDA", t0, "FOOD_DRINKS", Status.OBSERVED, HIGH, false, 1,
            "Touch 'n Go eWallet You have paid RM 12.50 to KFC ALAMANDA."), kfc)
        assertEquals(listOf("ZUS COFFEE", "SHOPPING", 3), listOf(zus.merchant, zus.category, zus.coverageDays))
    }

    @Test fun topUpTransferAmountOnlyReviewNoAmountNoRow() {
        post(tng, "Top Up", "RM 50 top up successful", t0)
        post(tng, "eWallet", "RM 7.20", t0 + 1)
        post(tng, "Promo", "Win big this weekend!", t0 + 2)
        val (review, topUp) = txs().also { assertEquals(2, it.size) }
        assertEquals(listOf(IN, "Top Up", true, null), listOf(topUp.direction, topUp.merchant, topUp.internalTransfer, topUp.category))
        assertEquals(listOf(7.2, OUT, "eWallet", Status.NEEDS_REVIEW, LOW), listOf(review.amount, review.direction, review.merchant, review.status, review.confidence))
    }

    @Test fun maybankStoresRawRowOnly() {
        post(NotificationCaptureService.PKG_MAYBANK, "M2U", "Paid RM 30 to TNB", t0)
        assertEquals(0 to 1, txs().size to raws().size)
    }

    @Test fun authTextDroppedAndEmptyShellCounted() {
        service.onNotificationPosted(sbn(tng, "TNG", "Your OTP is 123456", t0))
        service.onNotificationPosted(sbn(tng, null, null, t0 + 5))
        assertEquals(listOf(1, 1, tng), listOf(prefs.getInt("auth_drop_count", 0), prefs.getInt("empty_shell_count", 0), prefs.getString("last_empty_shell_pkg", null)))
        assertEquals(0, raws().size)
    }

    @Test fun emptyGroupSummaryRoutesItsChildren() {
        // KFC came through its own callback already; the summary routes only the others.
        post(tng, "P", "Paid RM 6 to KFC", t0 - 5_000)
        shadowOf(service).addActiveNotification(sbn(tng, "P", "Paid RM 6 to KFC", t0 - 5_000, group = "g"))
        shadowOf(service).addActiveNotification(sbn(tng, "P", "Paid RM 4 to MIXUE", t0, group = "g"))
        shadowOf(service).addActiveNotification(sbn(tng, "Security", "Your TAC is 9911", t0 + 1, group = "g"))
        service.onNotificationPosted(sbn(tng, null, null, t0 + 2, group = "g", summary = true))
        assertEquals(listOf("MIXUE" to t0, "KFC" to t0 - 5_000), await(::txs) { it.size == 2 }.map { it.merchant to it.timestamp })
        assertEquals(1, count("auth_drop_count", 1))
        Thread.sleep(300)
        assertEquals(listOf(t0, t0 - 5_000), raws().map { it.timestamp })
        service.onNotificationPosted(sbn(tng, null, null, t0 + 3, group = "none", summary = true))
        assertEquals(1, count("empty_shell_count", 1))
    }

    @Test fun duplicateWindowTwoMinutesSameAmountAndDirection() {
        post(tng, "P", "Paid RM 10 to KFC", t0)
        post(tng, "P", "Paid RM 10 to KFC", t0 + 120_000)            // skipped
        post(tng, "P", "Paid RM 10.01 to KFC", t0 + 60_000)
        post(tng, "P", "Refund RM 10 received from KFC", t0 + 60_000)
        post(tng, "P", "Paid RM 10 to KFC", t0 - 120_001)
        assertEquals(listOf(t0 + 60_000, t0 + 60_000, t0, t0 - 120_001), txs().map { it.timestamp })
    }

    @Test fun listenerConnectedRecordsTimeAndReconcilesTray() {
        runBlocking { db.rawNotificationDao().insert(RawNotificationEntity(0, tng, "P", "x", t0)) }
        shadowOf(service).addActiveNotification(sbn(tng, "P", "Paid RM 3 to KFC", t0 + 500))
        shadowOf(service).addActiveNotification(sbn(tng, "P", "Paid RM 6 to AEON", t0 + 5_000, group = "g"))
        // Left in the tray, an OTP and an empty group wrapper are not counted again on each reconnect.
        shadowOf(service).addActiveNotification(sbn(tng, "TNG", "Your OTP is 123456", t0 + 8_000))
        shadowOf(service).addActiveNotification(sbn(tng, null, null, t0 + 9_000, group = "g", summary = true))
        val start = System.currentTimeMillis()
        service.onListenerConnected()
        assertTrue(prefs.getLong("last_listener_connected", 0) >= start)
        assertEquals(listOf("AEON"), await(::txs) { it.isNotEmpty() }.map { it.merchant })
        service.onListenerConnected()
        Thread.sleep(300)
        assertEquals(listOf(t0 + 5_000, t0), raws().map { it.timestamp })
        assertEquals(listOf(0, 0), listOf(prefs.getInt("auth_drop_count", 0), prefs.getInt("empty_shell_count", 0)))
    }

    @Test fun parserReadsAmountsDirectionsAndMerchants() {
        val p = TngNotificationParser::parse
        assertEquals(ParsedTransaction(12.5, "KEDAI ABC", OUT), p("Touch 'n Go eWallet", "Paid RM 12.50 to KEDAI ABC was successful"))
        assertEquals(ParsedTransaction(1234.5, "SHOPEE", OUT), p("Payment", "Purchase of RM1,234.5 at SHOPEE"))
        assertEquals(ParsedTransaction(4.8, "PLUS TOLL", OUT), p("TNG", "PLUS TOLL: RM 4.80 has been deducted"))
        assertEquals(ParsedTransaction(8.0, "AEON", IN), p("Refund", "RM 8.00 from AEON has been credited"))
        assertEquals(15.0, p("P", "Paid RM 40 with RM 15 from eWallet balance")!!.amount, 0.0)
        assertEquals(listOf(null, null), listOf(p("eWallet", "RM 7.20"), p("Payment", "You have paid to KFC")))
        assertEquals(ParsedTransaction(5.0, "KEDAI ABC", OUT), p("TNG", "Anda telah bayar RM 5.00 kepada KEDAI ABC. Terima kasih"))
    }

    @Test fun authFilterMatchesWholeWordsOnly() {
        listOf("Your OTP is 1234", "TAC: 998877", "Kod pengesahan", "Secure2u approval", "one-time password", "Verification Code 1")
            .forEach { assertTrue(it, AuthKeywordFilter.isAuthRelated(it)) }
        listOf("Paid RM 5 to KODAK", "Contact us", "token refund", "TACO TIME")
            .forEach { assertTrue(it, !AuthKeywordFilter.isAuthRelated(it)) }
    }
}
