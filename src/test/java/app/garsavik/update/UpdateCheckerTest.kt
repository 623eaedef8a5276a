/*
 * Tests UpdateChecker against a real HTTP server process that UpdateStub launches on the port
 * taken from the update_base_url resource. UpdateStub.release rewrites latest.json at any time,
 * and the server reads it on every request, so one running server can offer several versions in
 * turn. Each test calls check() before download(), and tearDown stops the process after each test.
 */
package app.garsavik.update

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.garsavik.update.UpdateChecker.UpdateState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.Socket
import java.net.URL
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

/** Runs the real stand-in server (stubs/UpdateServer.java) on the port of update_base_url. */
object UpdateStub {
    val folder: File = Files.createTempDirectory("update-stub").toFile()
    /**
     * 300,000 bytes of a fixed, non-constant pattern, so the downloaded copy can be compared byte
     * for byte and the download takes long enough to report several progress steps.
     */
    val apk: ByteArray = ByteArray(300_000) { (it * 31).toByte() }
    private var process: Process? = null

    /**
     * versionName is always "1.1.0". The default file name is the one start() writes, so any other
     * name gets a 404 from the server.
     */
    fun release(versionCode: Int, file: String = "garsavik.apk") =
        File(folder, "latest.json").writeText("""{"versionCode": $versionCode, "versionName": "1.1.0", "file": "$file"}""")

    fun start() {
        File(folder, "garsavik.apk").writeBytes(apk)
        // Read from the resource file: @BeforeClass runs before Robolectric sets up the app.
        val url = Regex("""name="update_base_url"[^>]*>([^<]+)<""").find(File("src/main/res/values/strings.xml").readText())!!
        val port = URL(url.groupValues[1]).port
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Runs the Java source through the java launcher of the running JDK, so no separate build
        // is needed. inheritIO sends the server's output to the test log.
        val p = ProcessBuilder(java, "stubs/UpdateServer.java", folder.path, "$port").inheritIO().start()
        process = p
        val deadline = System.currentTimeMillis() + 30_000
        // Polls a TCP connect every 100 ms until one succeeds. check throws if the process has
        // exited or 30 s have passed, so a broken stub fails the test instead of hanging it.
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(p.isAlive && System.currentTimeMillis() < deadline) { "update stub did not start" }
            Thread.sleep(100)
        }
    }

    /** Freezes or resumes the stub process, to hold a download part-way. */
    fun signal(sig: String) = ProcessBuilder("kill", "-$sig", "${process!!.pid()}").start().waitFor()

    fun stop() {
        // waitFor makes sure the process has exited before a later start() binds the same port.
        // Calling stop() when nothing was started does nothing.
        process?.run { destroyForcibly(); waitFor() }
        process = null
    }
}

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun tearDown() = UpdateStub.stop()

    @Test
    fun unreachableServerMeansNoUpdate() = runBlocking {
        val checker = UpdateChecker(context)
        assertFalse(checker.check(32))
        assertEquals(UpdateState.Idle, checker.state.value)
    }

    @Test
    fun equalVersionProgressAndBrokenDownload() = runBlocking {
        UpdateStub.release(32)
        UpdateStub.start()
        val checker = UpdateChecker(context)
        // The remote versionCode equals the local 32, so no update is offered.
        assertFalse(checker.check(32))
        assertEquals(UpdateState.Idle, checker.state.value)

        // Progress is a rising whole percent that ends at 100, then the file is complete.
        UpdateStub.release(33)
        assertTrue(checker.check(32))
        val seen = CopyOnWriteArrayList<UpdateState>()
        // Unconfined runs the collector at once in the emitting thread, so the states set during
        // download() are recorded as they happen.
        val watch = CoroutineScope(Dispatchers.Unconfined)
        watch.launch { checker.state.collect { seen += it } }
        checker.download()
        watch.cancel()
        val progress = seen.filterIsInstance<UpdateState.Downloading>().map { it.progress }
        assertEquals(0, progress.first())
        assertEquals(100, progress.last())
        // More than two values, and each one strictly greater than the one before.
        assertTrue(progress.size > 2 && progress.zipWithNext().all { (a, b) -> a < b })
        assertEquals(UpdateState.Downloaded, checker.state.value)
        // The finished file lands at cacheDir/update.apk with exactly the bytes the server holds.
        assertTrue(UpdateStub.apk.contentEquals(File(context.cacheDir, "update.apk").readBytes()))

        // A release file the server doesn't have: the offer stays open for another try.
        UpdateStub.release(34, "missing.apk")
        assertTrue(checker.check(32))
        checker.download()
        val state = checker.state.value
        // After the 404, the state returns to Available with the same remote version, 34, rather
        // than Idle.
        assertTrue(state is UpdateState.Available && state.remote.versionCode == 34)
    }
}
