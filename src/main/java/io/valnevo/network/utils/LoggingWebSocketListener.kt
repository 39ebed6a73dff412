/*
 * Logs every WebSocket callback through Timber under one tag, at debug level except failures,
 * which go at error level with the throwable attached.
 */
package io.valnevo.network.utils

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import timber.log.Timber

/** Logs each WebSocket callback under [tag]. */
class LoggingWebSocketListener(private val tag: String) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        // Logs the socket's request URL and the HTTP status of the opening response.
        Timber.tag(tag).d("open ${webSocket.request().url} ${response.code}")
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        Timber.tag(tag).d("recv $text")
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        // Only the size of a binary message is logged, not its bytes.
        Timber.tag(tag).d("recv ${bytes.size} bytes")
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        Timber.tag(tag).d("closing $code $reason")
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        Timber.tag(tag).d("closed $code $reason")
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        // When there is no response, the status prints as null.
        Timber.tag(tag).e(t, "failure ${response?.code}")
    }
}
