/*
 * Forwards each OkHttp WebSocket callback, with the same arguments, to two listeners, always first
 * then second, so one socket can feed both a LoggingWebSocketListener and another handler.
 */
package io.valnevo.network.utils

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/** Hands every WebSocket callback to [first], then to [second]. */
class CompositeListener(
    private val first: WebSocketListener,
    private val second: WebSocketListener,
) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        // There is no catch, so if first throws, second never sees that event.
        first.onOpen(webSocket, response)
        second.onOpen(webSocket, response)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        first.onMessage(webSocket, text)
        second.onMessage(webSocket, text)
    }

    /**
     * Binary frames are forwarded the same way as text ones.
     */
    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        first.onMessage(webSocket, bytes)
        second.onMessage(webSocket, bytes)
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        first.onClosing(webSocket, code, reason)
        second.onClosing(webSocket, code, reason)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        first.onClosed(webSocket, code, reason)
        second.onClosed(webSocket, code, reason)
    }

    /**
     * response may be null, and both listeners receive it unchanged.
     */
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        first.onFailure(webSocket, t, response)
        second.onFailure(webSocket, t, response)
    }
}
