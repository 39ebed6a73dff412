/*
 * Stand-in for the sync server, which is outside: a plain Socket.IO server (netty-socketio) where
 * devices join a group ("join_group"). It keeps, for each group, the current value of each region
 * (the part of the value after the first "|", as the player splits it), and a "request_set_value"
 * that changes a region's value is sent to the whole group as "set_value" (groupName, key, value).
 * A request that repeats the region's current value gets no answer. Start: see README.md.
 */
package io.valnevo.stubs.sync

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOServer
import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap

class SyncServer(port: Int, host: String = "127.0.0.1") : Closeable {

    private val server = SocketIOServer(Configuration().apply {
        hostname = host
        this.port = port
    })

    /** The current value of each region, by group name and then region. */
    private val values = ConcurrentHashMap<String, ConcurrentHashMap<String, String>>()

    init {
        server.addEventListener("join_group", Map::class.java) { client, data, _ ->
            client.joinRoom(data["groupName"] as String)
        }
        server.addEventListener("request_set_value", Map::class.java) { _, data, _ ->
            val groupName = data["groupName"] as String
            val value = data["value"] as String
            val regions = values.getOrPut(groupName) { ConcurrentHashMap() }
            if (regions.put(value.substringAfter("|"), value) != value) {
                server.getRoomOperations(groupName).sendEvent("set_value", groupName, data["key"], value)
            }
        }
        server.start()
    }

    override fun close() = server.stop()
}

/** Arguments: optionally the port (3000) and the address (127.0.0.1). */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 3000
    SyncServer(port, args.getOrNull(1) ?: "127.0.0.1")
    println("Sync server stand-in at http://${args.getOrNull(1) ?: "127.0.0.1"}:$port/")
}
