/*
 * Plays SMIL playlists through the kiosk activity against the stub player server, and uses the
 * playback log as the record of what was played. init empties the log and writes three small files
 * into the server root. smil() wraps a body in a 160x90 layout with one full-size region named
 * main. play() runs processPlaylist for the first body element on the IO scope, with the shared
 * state flow that begin and end wait on. Further tests cover screenshot upload, how far a drain of
 * the log reaches, and the settings panel.
 */
package io.valnevo.player

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import io.valnevo.idleUntil
import io.valnevo.kioskActivity
import io.valnevo.network.FileCache
import io.valnevo.network.PlaybackLog
import io.valnevo.parseSmil
import io.valnevo.player.view.GLWebView
import io.valnevo.player.view.LayoutImpl
import io.valnevo.smilplayer.R
import io.valnevo.stubs.player.PlayerServer
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlaybackTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val root: File = Files.createTempDirectory("server").toFile()
    private val server = PlayerServer(root)
    private val activity = kioskActivity(RuntimeEnvironment.getApplication(), server.url)
    private val content = FrameLayout(activity)
    /**
     * Cancelled in stop, so that playback and loader jobs do not outlive the test.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * The state value names the current event. begin="go" and end="stop" wait for it to change.
     */
    private val state = MutableStateFlow("Test")

    init {
        // The playback log carries entries between tests, so each test starts by draining
        // everything in it.
        PlaybackLog.drainEntries(PlaybackLog.getPlayedFiles())
        listOf("a.png", "b.png", "clip.mp4").forEach { File(root, it).writeText(it) }
    }

    @After
    fun stop() {
        scope.cancel()
        server.close()
    }

    private fun smil(body: String) = parseSmil(
        """<smil><head><layout><root-layout width="160" height="90"/>
           <region regionName="main" left="0" top="0" width="160" height="90"/></layout></head>
           <body>$body</body></smil>""")

    /**
     * Keeps only file names, dropping the server url.
     */
    private fun played() = PlaybackLog.getPlayedFiles().map { it.src.substringAfterLast('/') }

    private fun play(body: String) = scope.launch {
        val smil = smil(body)
        // Only the first body element is played, so each body is given as one root element.
        activity.processPlaylist(smil.body.elements.first(), LayoutImpl(content, smil.header), state)
    }

    @Test
    fun globalPlayerPlaysEachItemInOrderAndPrefetches() {
        val url = server.url
        // Starts the global player, which plays whatever playlist the smilProvider holds.
        scope.loadContent(activity, content, state)
        activity.smilProvider.setSmil(smil(
            """<seq><prefetch src="${url}clip.mp4"/><img src="${url}a.png" region="main" dur="0s"/>
               <par><img src="${url}b.png" region="main" dur="0s"/><ref src="${url}page.html" region="main" dur="0s"/></par></seq>"""))

        idleUntil {
            // Robolectric's WebView loads nothing: finish the page as the engine would.
            (content.getChildAt(0) as? GLWebView)?.let { it.webViewClient.onPageFinished(it, it.url) }
            // The prefetch is not logged as played, so three entries mean a.png, b.png and the
            // page.
            played().size == 3
        }
        assertEquals("a.png", played()[0])
        // Children of a par play together, so their order in the log is not fixed.
        assertEquals(setOf("b.png", "page.html"), played().drop(1).toSet())
        // The prefetched clip is in the cache although it was never played.
        assertTrue(FileCache.getContentFile(app, "clip.mp4").isFile)
    }

    @Test
    fun repeatCountBeginAndEnd() {
        val img = """<img src="${server.url}a.png" region="main" dur="0s"/>"""
        play("""<seq repeatCount="3">$img</seq>""")
        // repeatCount="3" logs the image three times.
        idleUntil { played().size == 3 }

        val waiting = play("""<par begin="go">$img</par>""")
        Thread.sleep(300)
        // While the state is not "go", the par has not started, so nothing new was logged.
        assertEquals(3, played().size)
        state.value = "go"
        idleUntil { waiting.isCompleted }
        // Setting the event lets the par play its image once and finish.
        assertEquals(4, played().size)

        val endless = play("""<seq repeatCount="indefinite" end="stop"><img src="${server.url}b.png" region="main" dur="1s"/></seq>""")
        idleUntil { "b.png" in played() }
        state.value = "stop"
        // An indefinite repeat ends only when the end event arrives.
        idleUntil { endless.isCompleted }
    }

    @Test
    fun surfaceScreenshotUploadedAtTheMetaInterval() {
        activity.setContentView(activity.playlistRenderer.surfaceView)
        // Lays the surface out at 160x90, so it has pixels to capture.
        activity.playlistRenderer.surfaceView.layout(0, 0, 160, 90)
        // takeScreenshot waits for a playlist. The meta screenshot value in the playlist below
        // sets the upload interval.
        scope.launch { takeScreenshot(activity, null) }
        activity.smilProvider.setSmil(parseSmil(
            """<smil><head><meta screenshot="1"/><layout><root-layout width="160" height="90"/></layout></head><body/></smil>"""))
        idleUntil { server.requests.any { it.path == "/screenshot" } }
        // A body over 100 bytes shows that a real capture was uploaded.
        assertTrue(server.requests.first { it.path == "/screenshot" }.body.size > 100)
    }

    @Test
    fun playbackLogDrainsOnlyWhatWasSent() {
        PlaybackLog.addEntry("sent.png")
        val sent = PlaybackLog.getPlayedFiles()
        PlaybackLog.addEntry("later.png")
        // drainEntries removes only the entries of the snapshot it is given. The entry added after
        // the snapshot stays.
        PlaybackLog.drainEntries(sent)
        assertEquals(listOf("later.png"), played())
    }

    @Test
    fun fiveTapsOpenTheSettingsAndConfirmStoresTheLayerType() {
        val rootView = activity.layoutInflater.inflate(R.layout.activity_kiosk, null) as ViewGroup
        val settingsView = rootView.findViewById<View>(R.id.settings)
        // The counter returns true on the fifth call.
        val counter = createClickCounter(5u)
        val settings = createSettingsHandler(settingsView)

        assertEquals(listOf(false, false, false, false, true), List(5) { counter() })
        // Passing true shows the settings panel.
        settings(true)
        assertEquals(View.VISIBLE, settingsView.visibility)

        val text = settingsView.findViewById<TextView>(R.id.webLayerSettingText)
        // Each click moves to the next layer type: SOFTWARE, then HARDWARE, then NONE.
        assertEquals("SOFTWARE", text.text)
        settingsView.findViewById<View>(R.id.webLayerSetting).performClick()
        assertEquals("HARDWARE", text.text)
        settingsView.findViewById<View>(R.id.webLayerSetting).performClick()
        assertEquals("NONE", text.text)
        settingsView.findViewById<View>(R.id.confirm).performClick()

        assertEquals(View.GONE, settingsView.visibility)
        assertEquals(View.LAYER_TYPE_NONE, PlayerSettings.WebViewLayer.get(PlayerSettings.getPrefs(app)))
        assertEquals(View.LAYER_TYPE_NONE, GLWebView(activity).layerType)
        // A sixth tap does not count as another opening.
        assertFalse(counter())
    }
}
