/*
 * Keeps playback of shared regions in step with other devices through a Socket.IO group.
 * updateSyncMeta resets everything, picks the first server settings, starts a coroutine that
 * forwards queued outgoing events to the socket, and opens the connection. Player code calls
 * addHandleJobSync to ask for a region's current value, then needPlay and delayNetworkSyncTimer to
 * decide whether and when to play. Incoming set_value events fill regionsToContent and may cancel
 * the registered job. Disconnects and errors clear received values and reopen the socket after a
 * delay.
 */
package io.valnevo.network

import android.content.Context
import android.net.Uri
import io.valnevo.model.Meta
import io.valnevo.model.Region
import io.valnevo.model.RegionContentElement
import io.valnevo.network.utils.LoggingOkHttpClient
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URI
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import timber.log.Timber

/**
 * One instance holds one connection; updateSyncMeta must run before the other methods have any
 * effect.
 */
class SyncNetworkManager(private val context: Context) {

    @Serializable
    data class JoinGroupData(val deviceUid: String, val groupName: String, val deviceIdentification: String)

    @Serializable
    data class RequestSetValueData(val groupName: String, val key: String, val value: String)

    data class SyncMeta(val syncServerUrl: Uri, val syncGroupName: String, val syncGroupIds: String, val syncDeviceId: String)

    data class SetValue(val groupName: String, val deviceId: String, val syncId: String, val region: String)

    /**
     * Outgoing (event, JSON text) pairs; emit suspends once 64 items are waiting, while tryEmit in
     * socket callbacks drops the item instead.
     */
    private val _sendSharedFlow = MutableSharedFlow<Pair<String, String>>(replay = 0, extraBufferCapacity = 64)
    val sendSharedFlow: SharedFlow<Pair<String, String>> = _sendSharedFlow.asSharedFlow()

    private val _recvSharedFlow = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 64)
    val recvSharedFlow: SharedFlow<String> = _recvSharedFlow.asSharedFlow()

    /**
     * Counts requests with no set_value reply since the last one; it never goes past 3 and any
     * set_value resets it to 0.
     */
    private var retryMasterCount = AtomicInteger(0)
    /**
     * Milliseconds, since it is passed to delay.
     */
    private var delayNetworkSyncTimer = 30L

    /**
     * These maps are keyed by region name and written from socket threads and coroutines, hence
     * the concurrent types.
     */
    private val regionsToJob = ConcurrentHashMap<String, Job>()
    private val regionsToContent = ConcurrentHashMap<String, SetValue>()
    private val regionsSync = ConcurrentHashMap.newKeySet<String>()

    private val json = Json { ignoreUnknownKeys = true }

    private var jobSendCollector: Job? = null
    private var reconnectJob: Job? = null

    private var syncMeta: SyncMeta? = null
    private var scope: CoroutineScope? = null
    private var socket: Socket? = null

    fun updateSyncMeta(scope: CoroutineScope, metas: List<Meta>, regions: List<Region>) {
        // Clearing first cancels the previous collector and socket, so two calls never leave two
        // connections.
        clear()

        this.scope = scope
        this.syncMeta = getSyncMeta(metas)

        regionsSync.clear()
        // Only regions whose sync text parses as true and that have a name are synchronized, e.g.
        // "TRUE" counts but "yes" does not.
        regionsSync.addAll(regions.filter { it.sync?.toBoolean() == true }.mapNotNull { it.name })

        // Without a server URL the method stops here, so nothing is sent and every element plays.
        val syncMeta = syncMeta ?: return

        jobSendCollector = scope.launch {
            // The collector is started before the socket opens, so join_group from the connect
            // handler is not lost.
            sendSharedFlow.collect { pair ->
                val (event, msg) = pair
                Timber.tag("SOCKET-SEND").d("$event $msg")
                try {
                    // JSONObject(msg) throws on malformed text, and the catch keeps one bad
                    // message from ending the collector.
                    socket?.emit(event, JSONObject(msg))
                } catch (ex: Throwable) {
                    Timber.e(ex, "Socket.IO emit failed: $pair")
                }
            }
        }

        openSocket(syncMeta)
    }

    /**
     * Returns true for unsynced regions, before any value arrives, and when this device set the
     * value, and otherwise only when the element's syncId matches the received one.
     */
    fun needPlay(rcElement: RegionContentElement): Boolean {
        val region = rcElement.region ?: return true
        if (!regionsSync.contains(region)) return true

        val value = regionsToContent[region] ?: return true

        if (value.deviceId == syncMeta?.syncDeviceId) return true
        return value.syncId == rcElement.syncId
    }

    suspend fun delayNetworkSyncTimer(rcElement: RegionContentElement) {
        val region = rcElement.region ?: return
        if (!regionsSync.contains(region)) return

        // Only reached once three requests are unanswered, e.g. the counter at 3 waits 30 ms per
        // call.
        if (retryMasterCount.get() > 2) {
            Timber.tag("SOCKET-DELAY").d(retryMasterCount.get().toString())
            delay(delayNetworkSyncTimer)
        }
    }

    suspend fun addHandleJobSync(rcElement: RegionContentElement, job: Job) {
        Timber.tag("SOCKET-HANDLER").d("addHandleJobSync: region=${rcElement.region}, url=${rcElement.src}")
        val region = rcElement.region ?: return
        if (!regionsSync.contains(region)) return

        // Throws if a synced element has no syncId.
        val syncId = rcElement.syncId!!
        // Without a sync server there is nothing to ask, and needPlay plays everything.
        val syncMeta = syncMeta ?: return

        regionsToJob[region] = job
        // The old value is dropped so that needPlay returns true until a fresh set_value arrives
        // for this region. Both are set before the request goes out, so a quick answer finds them.
        regionsToContent.remove(region)

        // The value is sent as "syncId|region", the same shape set_value splits apart.
        val data = RequestSetValueData(syncMeta.syncGroupName, syncMeta.syncDeviceId, "$syncId|$region")
        val msg = json.encodeToString(RequestSetValueData.serializer(), data)
        _sendSharedFlow.emit("request_set_value" to msg)

        // Cap the retry counter at 3
        if (retryMasterCount.get() < 3) {
            retryMasterCount.incrementAndGet()
        }
    }

    private fun openSocket(meta: SyncMeta) {
        closeSocket()

        // The query is removed before the URI is passed to Socket.IO.
        val uri = URI.create(meta.syncServerUrl.buildUpon().clearQuery().build().toString())

        // HTTP client
        val logger = HttpLoggingInterceptor { msg -> Timber.tag("SOCKET-HTTP").d(msg) }
        logger.level = HttpLoggingInterceptor.Level.BASIC
        val httpClient = LoggingOkHttpClient(OkHttpClient.Builder()
            .addInterceptor(logger)
            .build())

        // Socket.IO options
        val options = IO.Options().apply {
            callFactory = httpClient
            webSocketFactory = httpClient
            transports = arrayOf("websocket", "polling") // prefer WS, fallback polling
            secure = uri.scheme.equals("https", true) || uri.scheme.equals("wss", true)
            hostname = uri.host
            // A URI with no port gives -1, so the scheme decides between 443 and 80.
            port = if (uri.port == -1) if (secure) 443 else 80 else uri.port
            path = "/socket.io/"
        }

        val s = IO.socket(uri.toString(), options)
        socket = s

        // Event listeners
        s.on(Socket.EVENT_CONNECT) {
            Timber.tag("SOCKET.IO").d("✅ CONNECTED")
            val data = JoinGroupData("DEVICE_UID_PLACEHOLDER", meta.syncGroupName, meta.syncDeviceId)
            val str = json.encodeToString(JoinGroupData.serializer(), data)
            _sendSharedFlow.tryEmit("join_group" to str)
            Timber.tag("SOCKET.IO").d("Sent: join_group $str")
        }

        s.on("message") { args ->
            val m = args.getOrNull(0) as? String ?: return@on
            _recvSharedFlow.tryEmit(m)
            Timber.tag("SOCKET.IO").d("📩 RECV: $m")
        }

        s.on("ping") { Timber.tag("SOCKET.IO").d("📩 EVENT_PING") }

        s.on("sync_request") { args ->
            Timber.tag("SOCKET.IO").d("📩 $args")
        }

        s.on("set_value") { args ->
            try {
                // A missing or non-string argument throws here and is logged by the catch below.
                val groupName = args.getOrNull(0) as String
                val deviceId = args.getOrNull(1) as String
                val value = args.getOrNull(2) as String
                // limit = 2 splits only at the first bar, e.g. "a1|main|x" gives syncId "a1" and
                // region "main|x".
                val ar = value.split("|", limit = 2)
                if (ar.size != 2) return@on

                val syncId = ar[0]
                val region = ar[1]

                val setValue = SetValue(groupName, deviceId, syncId, region)
                retryMasterCount.set(0)
                regionsToContent[region] = setValue

                Timber.tag("SOCKET.IO").d("✅ set_value: $syncId $deviceId ${syncMeta?.syncDeviceId}")

                // Another device claiming the region with a non-blank id stops this device's
                // playback job for it.
                if (syncId.isNotBlank() && deviceId != syncMeta?.syncDeviceId) {
                    Timber.tag("SOCKET.IO").d("✅ cancel: ${regionsToJob[region].toString()}")
                    regionsToJob[region]?.cancel()
                }
                Timber.tag("SOCKET.IO").d("✅ set_value: $setValue")
            } catch (ex: Throwable) {
                Timber.tag("SOCKET.IO").e(ex, "Failed to parse set_value: $args")
            }
        }

        s.on("error") { args ->
            Timber.tag("SOCKET.IO").e("❌ ERROR: ${Arrays.toString(args)}")
            scheduleReconnect()
        }

        s.on(Socket.EVENT_DISCONNECT) { args ->
            Timber.tag("SOCKET.IO").w("⚠️ DISCONNECT: ${Arrays.toString(args)}")
            // Values from the old session are dropped, so needPlay plays everything until new
            // set_value events arrive.
            regionsToContent.clear()
            scheduleReconnect()
        }

        try { s.connect() } catch (ex: Throwable) {
            Timber.tag("SOCKET.IO").e(ex, "Failed to connect")
            scheduleReconnect()
        }
    }

    private fun scheduleReconnect() {
        val scope = scope?: return
        if (!scope.isActive) return
        // Repeated error and disconnect events collapse into one reopen, since each call replaces
        // the pending job.
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            delay(5_000)
            // openSocket closes the current socket first, so a reopen never leaves the old one
            // running.
            syncMeta?.let { openSocket(it) }
        }
    }

    private fun closeSocket() {
        socket?.let {
            // off() comes before disconnect() so the old socket's disconnect handler cannot
            // schedule another reconnect.
            try { it.off(); it.disconnect() } catch (ex: Throwable) {
                Timber.tag("SOCKET.IO").e(ex, "Error during disconnect")
            }
        }
        socket = null
    }

    fun clear() {
        // Jobs are cancelled before the socket closes so no pending reconnect reopens it
        // afterwards.
        jobSendCollector?.cancel()
        reconnectJob?.cancel()
        closeSocket()

        regionsToJob.clear()
        regionsToContent.clear()
        regionsSync.clear()

        Timber.tag("SOCKET.IO").d("Cleared all state")
    }

    private fun getSyncMeta(metas: List<Meta>): SyncMeta? {
        // The first meta with a non-empty URL wins; its group name, group ids and device id must
        // be non-null or the !! below throws.
        val meta = metas.find { !it.syncServerUrl.isNullOrEmpty() } ?: return null

        val syncServerUrl = Uri.parse(meta.syncServerUrl!!).buildUpon().clearQuery().build()

        return SyncMeta(syncServerUrl, meta.syncGroupName!!, meta.syncGroupIds!!, meta.syncDeviceId!!)
    }
}
