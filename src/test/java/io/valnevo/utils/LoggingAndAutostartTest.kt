/*
 * Tests the Timber trees that write to the file log and to analytics, the boot receiver's choice
 * of what to start, and the timer flow's period. The shared IO scope runs the FileLog writer and
 * is cancelled after each test. Trees are removed before and after each test, so that no test logs
 * into a tree planted by another one.
 */
package io.valnevo.utils

import android.app.Application
import android.content.Intent
import io.valnevo.network.FileLog
import io.valnevo.player.KioskActivity
import io.valnevo.player.autostart.AutostartReceiver
import io.valnevo.player.autostart.KioskAutostartService
import io.valnevo.utils.coroutines.flow.timerFlow
import io.valnevo.utils.logger.ErrorsReportingLogTree
import io.valnevo.utils.logger.TreeWithCodeLink
import java.io.File
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LoggingAndAutostartTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val scope = CoroutineScope(Dispatchers.IO)

    init {
        // The start test's application plants its own trees.
        Timber.uprootAll()
    }

    @After
    fun stop() {
        Timber.uprootAll()
        scope.cancel()
    }

    @Test
    fun linesWithTheirCodeLinkReachTheFileLogAndPullStartsANewFile() = runBlocking {
        // The tree passes each formatted line to the file log. The logger is planted before start,
        // and start begins the writer.
        val fileLog = FileLog(app, scope)
        Timber.plant(TreeWithCodeLink({ fileLog.write(it.toString()) }, false))
        fileLog.start()
        Timber.i("first line")
        // The writer is buffered: a line shows once pullLogs closes the file.
        Thread.sleep(500)
        // pullLogs returns the file with the lines written so far and starts a new one.
        val first = fileLog.pullLogs().readText()
        // A line holds the priority letter, a tag beginning with the class name, the file and line
        // link, and then the message.
        assertTrue(first, Regex("""I/LoggingAndAutostartTest\S*: \(LoggingAndAutostartTest\.kt:\d+\): first line""").containsMatchIn(first))

        Timber.w("second line")
        Thread.sleep(500)
        val second = fileLog.pullLogs().readText()
        // The second pull holds only the line logged since the first.
        assertTrue(second.contains("second line") && !second.contains("first line"))
        // Right after a pull, the current log file is empty.
        assertEquals("", File(app.cacheDir, "logs/log.txt").readText())
    }

    @Test
    fun errorsAndNotLowerLevelsReachAnalytics() {
        Timber.plant(ErrorsReportingLogTree())
        Timber.w("only a warning")
        Timber.e("broken playlist")
        val reports = ShadowLog.getLogsForTag("YandexMetrica").map { it.msg }.filter { it.startsWith("reportError") }
        // The warning is below error level, so it is not reported.
        assertTrue(reports.none { it.contains("only a warning") })
        // The error message is wrapped in a RuntimeException with the same message, and it is
        // reported once.
        assertEquals(1, reports.count { it.startsWith("reportError broken playlist java.lang.RuntimeException: broken playlist") })
        // The reported trace starts at the code that logged.
        assertEquals(javaClass.name, ErrorsReportingLogTree().throwableWithStackTrace("m", null).stackTrace[0].className)
    }

    @Test
    fun bootStartsTheWatchdogWhenOverlaysAreAllowedAndTheActivityOtherwise() {
        // When overlays may be drawn, boot starts the watchdog service.
        ShadowSettings.setCanDrawOverlays(true)
        AutostartReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(KioskAutostartService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        ShadowSettings.setCanDrawOverlays(false)
        AutostartReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(KioskActivity::class.java.name, started.component!!.className)
        // Without overlay permission, boot starts the activity with FLAG_ACTIVITY_NEW_TASK, since
        // it is started from a receiver.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun timerFlowTicksAtItsPeriod() = runBlocking {
        val start = System.nanoTime()
        // Collects the first three ticks and then stops.
        timerFlow(100.milliseconds).take(3).collect()
        val elapsedMs = (System.nanoTime() - start) / 1_000_000
        // At least 300 ms for three ticks means each tick, the first included, waits a full
        // period. The upper bound leaves room for a slow machine.
        assertTrue("took $elapsedMs ms", elapsedMs in 300..2_000)
    }
}
