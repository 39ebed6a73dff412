/*
 * Checks the network manager against two local servers: a stub player server that records every
 * request, and a bare JDK HttpServer that answers badly. Each test writes files into the stub's
 * temp root, calls the manager, then checks the returned paths, the file cache and the recorded
 * requests by method and path. Together the tests cover caching and reuse, widget unzipping,
 * playlist update with prefetch and cleanup, reports with their device headers, retry after a 404,
 * rejection of a short body, playback log draining and the fallback server. After each test both
 * servers are stopped.
 */
package io.valnevo.network

import android.app.Application
import com.sun.net.httpserver.HttpServer
import io.valnevo.model.Image
import io.valnevo.model.Web
import io.valnevo.networkManager
import io.valnevo.player.SmilProvider
import io.valnevo.player.updateSmil
import io.valnevo.stubs.player.PlayerServer
import io.valnevo.testIdentifiers
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetworkManagerTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val root: File = Files.createTempDirectory("server").toFile()
    private val server = PlayerServer(root)
    /**
     * The shared manager points at the stub. Tests that need another base url build their own
     * manager.
     */
    private val nm = networkManager(RuntimeEnvironment.getApplication(), server.url)

    // Answers 404, or on /short a chunked body shorter than its Content-Length.
    private val broken = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            if (exchange.requestURI.path == "/short") {
                // The header announces 10 bytes but only 5 are written. A download that checks the
                // size must then reject the body, as the last test expects.
                exchange.responseHeaders.set("Content-Length", "10")
                exchange.sendResponseHeaders(200, 0)
                exchange.responseBody.write("12345".toByteArray())
            } else exchange.sendResponseHeaders(404, -1)
            // Closing the exchange ends the response in both branches. The 404 is sent with length
            // -1, so it has no body.
            exchange.close()
        }
        // The server is bound to port 0, so the system picks a free port, which brokenUrl reads
        // back once the server has started.
        start()
    }
    private val brokenUrl = "http://127.0.0.1:${broken.address.port}/"

    @After
    fun stop() {
        server.close()
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        broken.stop(0)
    }

    /**
     * Counts GET requests to one path. The tests use it to show that a cached file is not fetched
     * again and that a retry makes exactly one more request.
     */
    private fun gets(path: String) = server.requests.count { it.method == "GET" && it.path == path }

    @Test
    fun contentDownloadedCachedReusedAndWidgetUnzipped() = runBlocking {
        File(root, "a.png").writeText("image")
        ZipOutputStream(File(root, "w.wgt").outputStream()).use {
            it.putNextEntry(ZipEntry("index.html"))
            it.write("<html>widget</html>".toByteArray())
        }

        // The first call downloads the file into the cache and returns a uri whose path is the
        // local file.
        val uri = nm.getContent("${server.url}a.png")!!
        assertEquals("image", File(uri.path!!).readText())
        // Looking up an Image element by the same src gives the same cached uri.
        assertEquals(uri, nm.getContentUri(Image().apply { src = "${server.url}a.png" }))
        nm.getContent("${server.url}a.png")
        // The second getContent was served from the cache, so the stub saw only one GET.
        assertEquals(1, gets("/a.png"))

        // For a .wgt url, getWebWGT downloads the archive, unpacks it and returns the path of its
        // index.html.
        val index = File(nm.getWebWGT("${server.url}w.wgt"))
        assertEquals("<html>widget</html>", index.readText())
        assertEquals(index.path, nm.getContentUri(Web().apply { src = "${server.url}w.wgt" })!!.path)
        assertEquals("${server.url}page.html", nm.getWebWGT("${server.url}page.html"))
        assertEquals(0, gets("/page.html"))
    }

    @Test
    fun newerPlaylistStoredAndHandedOnWithCacheListPrefetchAndCleanup() = runBlocking {
        File(root, "playlist.smil").writeText(
            """<smil><head><layout><root-layout width="10" height="10"/></layout></head>
               <body><img src="${server.url}c.png" dur="1s"/></body></smil>""")
        File(root, "cachecontent.xml").writeText("<cachecontent><url>${server.url}c.png</url></cachecontent>")
        File(root, "c.png").writeText("c")
        // This cached file is not in the cache list, so the update is expected to delete it.
        val stale = FileCache.getContentFile(app, "old.png").apply { writeText("old") }
        val provider = SmilProvider()

        // One update fetches the playlist, hands it to the provider, stores it, prefetches the
        // listed url and removes files that are not listed.
        assertTrue(updateSmil(app, nm, provider))
        assertEquals("${server.url}c.png", (provider.currentSmil.value!!.body.elements.single() as Image).src)
        assertEquals("${server.url}c.png", (FileCache.loadSmil(app)!!.body.elements.single() as Image).src)
        assertTrue(FileCache.getContentFile(app, "c.png").isFile)
        assertFalse(stale.exists())

        // Clearing the provider makes it visible whether the second update hands the playlist on
        // again.
        provider.setSmil(null)
        assertTrue(updateSmil(app, nm, provider))
        assertNull("an unchanged playlist is not handed on again", provider.currentSmil.value)
        // Both updates together record a single GET of /playlist, so the second update found no
        // change without downloading the playlist again.
        assertEquals(1, gets("/playlist"))
    }

    @Test
    fun reportsAndScreenshotArriveWithTheDeviceHeaders() = runBlocking {
        FileCache.getContentFile(app, "cached.png").writeText("x")
        PlaybackLog.addEntry("${server.url}played.png")
        // The log file is zipped before it is uploaded. The !! fails the test if zip gives null.
        val log = File(app.cacheDir, "log.txt").apply { writeText("log line") }.zip()!!

        assertTrue(nm.reportCachedFiles())
        assertTrue(nm.reportPlayback())
        assertTrue(nm.reportFileLog(log))
        // sendStatus and sendScreen return nothing that is checked here. Their arrival is checked
        // through the recorded posts.
        nm.sendStatus(NetworkManager.Status("online"))
        nm.sendScreen(byteArrayOf(1, 2, 3))

        // associateBy keeps only the last post for each path. Each path is posted once here.
        val posts = server.requests.filter { it.method == "POST" }.associateBy { it.path }
        // The cached file names travel in the Cachedfiles header, not in the body.
        assertTrue(posts.getValue("/report/cache").headers.getValue("Cachedfiles").single().contains("cached.png"))
        assertTrue(String(posts.getValue("/report/playback").body).contains("played.png"))
        assertTrue(posts.getValue("/report/logs").body.size > 0)
        assertTrue(String(posts.getValue("/status").body).contains("online"))
        // The recorded body is longer than the three bytes given, so the upload sends more than
        // the raw bytes.
        assertTrue(posts.getValue("/screenshot").body.size > 3)
        val headers = posts.getValue("/status").headers
        // The status post carries these four identifying headers with fixed values.
        assertEquals(listOf("device-1", "127", "15", "clid-1"),
            listOf("Identification", "Versioncode", "Osversion", "Clid").map { headers.getValue(it).single() })
        // A report that succeeds removes the entry it sent from the playback log.
        assertTrue(PlaybackLog.getPlayedFiles().none { it.src.endsWith("played.png") })
    }

    @Test
    fun failedAttemptRetriedAndSizeMismatchRejected() = runBlocking {
        // The download runs on the IO dispatcher so the test thread can create the file while the
        // manager waits to retry.
        val download = async(Dispatchers.IO) { nm.getContent("${server.url}late.png") }
        // Polls until the first attempt has reached the stub.
        while (gets("/late.png") == 0) Thread.sleep(10)
        Thread.sleep(500) // the first attempt has its 404; the retry comes 2 s after it
        // The file appears between the two attempts, so the retry succeeds.
        File(root, "late.png").writeText("late")
        assertEquals("late", File(download.await()!!.path!!).readText())
        // Exactly two GETs: the first answered 404, the second succeeded.
        assertEquals(2, gets("/late.png"))

        // The truncated body makes getContent return null, and no partial file is left in the
        // cache.
        assertNull(networkManager(app, brokenUrl).getContent("${brokenUrl}short"))
        assertFalse(FileCache.getContentFile(app, "short").exists())
    }

    @Test
    fun playbackLogDrainedOnlyAfterA2xx() = runBlocking {
        PlaybackLog.addEntry("${server.url}kept.png")
        // The broken server answers 404 to the report, so reportPlayback returns false and the
        // entry stays in the log.
        assertFalse(networkManager(app, brokenUrl).reportPlayback())
        assertTrue(PlaybackLog.getPlayedFiles().any { it.src.endsWith("kept.png") })
        assertTrue(nm.reportPlayback())
        assertTrue(PlaybackLog.getPlayedFiles().none { it.src.endsWith("kept.png") })
    }

    @Test
    fun fallbackServerUsedOnConnectionFailureNotOnHttpError() = runBlocking {
        File(root, "f.png").writeText("f")
        val port = server.url.substringAfterLast(':').trimEnd('/')
        val unreachable = "http://127.0.0.2:$port/"
        // The client gets the unreachable url as primary and the stub as fallback.
        val viaFallback = NetworkManager(app, createHttpClient(app, testIdentifiers, unreachable, server.url), unreachable)
        // After the connection failure the request went to the fallback: one GET of /f.png on the
        // stub.
        assertNotNull(viaFallback.getContent("${unreachable}f.png"))
        assertEquals(1, gets("/f.png"))

        // Here the primary answers 404. An HTTP error does not switch to the fallback, so the
        // report fails and the stub never sees /report/cache.
        val noFallback = NetworkManager(app, createHttpClient(app, testIdentifiers, brokenUrl, server.url), brokenUrl)
        assertFalse(noFallback.reportCachedFiles())
        assertTrue(server.requests.none { it.path == "/report/cache" })
    }
}
