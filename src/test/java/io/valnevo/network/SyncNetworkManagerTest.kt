/*
 * Tests frame sync between two devices, A and B, that join one group on a stub sync server bound
 * to a free local port. device() gives each manager the same server url, group name and id list
 * with its own device id, and passes the regions: main and second are marked for sync, free is
 * not. addHandleJobSync announces an item together with the Job that plays it, and needPlay tells
 * whether this device should play an item, given what the group has announced. After each test
 * every device is cleared, the shared scope is cancelled, the server is closed and the Timber
 * trees are removed. The last test checks that the logging OkHttp client passes WebSocket
 * callbacks both to the caller and to the log.
 */
package io.valnevo.network

import android.app.Application
import android.widget.FrameLayout
import io.valnevo.idleUntil
import io.valnevo.kioskActivity
import io.valnevo.model.Image
import io.valnevo.model.Meta
import io.valnevo.model.Region
import io.valnevo.network.utils.LoggingOkHttpClient
import io.valnevo.parseSmil
import io.valnevo.player.view.LayoutImpl
import io.valnevo.stubs.sync.SyncServer
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncNetworkManagerTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Opens and closes a socket on port 0 to get a free port, which the stub server then binds.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val server = SyncServer(port)
    private val scope = CoroutineScope(Dispatchers.IO)
    private val regions = listOf(
        Region().apply { name = "main"; sync = "true" },
        Region().apply { name = "second"; sync = "true" },
        Region().apply { name = "free" })

    /**
     * A thread-safe list, so that stop can clear every device created during the test.
     */
    private val devices = CopyOnWriteArrayList<SyncNetworkManager>()

    @After
    fun stop() {
        // Devices are cleared before the scope is cancelled and the server is closed.
        devices.forEach { it.clear() }
        scope.cancel()
        server.close()
        Timber.uprootAll()
    }

    /**
     * Each device is recorded in devices, so stop releases it even if the test fails.
     */
    private fun device(id: String) = SyncNetworkManager(app).also { devices += it }.apply {
        val meta = Meta().apply {
            syncServerUrl = "http://127.0.0.1:$port/?token=x"
            syncGroupName = "group"
            syncGroupIds = "A,B"
            syncDeviceId = id
        }
        updateSyncMeta(scope, listOf(meta), regions)
    }

    private fun item(region: String, syncId: String) = Image().apply {
        this.region = region
        this.syncId = syncId
        // The src is built from the syncId, so every announced item is distinct.
        src = "http://127.0.0.1/$syncId.png"
    }

    @Test
    fun onlyAChangedValueStopsTheOtherDeviceWhichThenPlaysOnlyTheNewSyncId() = runBlocking {
        val a = device("A")
        val b = device("B")
        // Both have joined once B sees one of A's requests; each asks a new value, as a repeat gets
        // no answer.
        var probe = 0
        // The loop ends once B refuses an unrelated id in main, which shows that B holds a value
        // announced by A.
        idleUntil { runBlocking { a.addHandleJobSync(item("main", "probe${probe++}"), Job()) }; Thread.sleep(100); !b.needPlay(item("main", "x")) }
        val jobA = Job()
        a.addHandleJobSync(item("main", "1"), jobA)
        idleUntil { b.needPlay(item("main", "1")) }

        // B repeats A's value: no answer, so A's item goes on. B's next request, in another region,
        // reaches A only after the server has handled the repeat.
        b.addHandleJobSync(item("main", "1"), Job())
        // Once this announcement for second arrives, A refuses other ids there. That proves the
        // repeat sent just before it has been handled.
        b.addHandleJobSync(item("second", "5"), Job())
        idleUntil { !a.needPlay(item("second", "x")) }
        // The repeated value did not cancel A's job.
        assertTrue(jobA.isActive)

        b.addHandleJobSync(item("main", "2"), Job())
        // A new value from B cancels the job A was running for main.
        idleUntil { jobA.isCancelled }
        assertTrue(a.needPlay(item("main", "2")))
        // A now plays only the id B announced, not its own earlier one.
        assertFalse(a.needPlay(item("main", "1")))
        // B's own announcement does not make B refuse another id in main.
        assertTrue(b.needPlay(item("main", "other")))
        // The free region is not synced, so any item plays there.
        assertTrue(a.needPlay(item("free", "9")))

        // The playback that asks A's needPlay skips the item.
        val activity = kioskActivity(app, "http://127.0.0.1:$port/").apply { syncNetworkManager = a }
        val smil = parseSmil("""<smil><head><layout><root-layout width="10" height="10"/><region regionName="main"/></layout></head><body/></smil>""")
        // A refuses item "1" for main, so processPlaylist skips it and no play event is logged.
        activity.processPlaylist(item("main", "1"), LayoutImpl(FrameLayout(activity), smil.header), MutableStateFlow(""))
        // A played item's first step is its analytics event.
        assertTrue(ShadowLog.getLogsForTag("YandexMetrica").none { it.msg.startsWith("reportEvent playImage") })

        server.close()
        // Once the server is gone, A plays "1" again.
        idleUntil { a.needPlay(item("main", "1")) }
    }

    @Test
    fun regionsMarkedForSyncPlayAsUsualWhenNoMetaGivesAServer() = runBlocking {
        val device = SyncNetworkManager(app).also { devices += it }
        // A Meta without a sync server leaves the regions marked for sync unsynced, so every item
        // plays.
        device.updateSyncMeta(scope, listOf(Meta()), regions)
        device.addHandleJobSync(item("main", "1"), Job())
        assertTrue(device.needPlay(item("main", "1")))
    }

    @Test
    fun loggingClientHandsWebSocketCallbacksToBothListeners() {
        val logged = CopyOnWriteArrayList<String>()
        // Records the tag and message of every Timber log line.
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                logged += "$tag $message"
            }
        })
        val received = CopyOnWriteArrayList<String>()
        // The url asks for Engine.IO protocol 4 over the WebSocket transport.
        val socket = LoggingOkHttpClient(OkHttpClient()).newWebSocket(
            Request.Builder().url("ws://127.0.0.1:$port/socket.io/?EIO=4&transport=websocket").build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { received += "open" }
                override fun onMessage(webSocket: WebSocket, text: String) { received += text }
            })
        // Waits for the open callback plus one message, and for two log lines.
        idleUntil { received.size >= 2 && logged.size >= 2 }
        socket.cancel()
        // The first server message is the Engine.IO open packet: type 0 followed by JSON.
        assertTrue(received[1].startsWith("0{"))
        assertTrue(logged.any { it.startsWith("SOCKET.IO-WS open") })
        // Each callback is logged under the SOCKET.IO-WS tag, with its kind and payload.
        assertTrue(logged.any { it.startsWith("SOCKET.IO-WS recv 0{") })
    }
}
