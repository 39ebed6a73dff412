/*
 * Wraps an OkHttpClient so that HTTP calls go straight to it unchanged, while each new WebSocket
 * gets a CompositeListener built from the caller's listener and a logging listener tagged
 * SOCKET.IO-WS.
 */
package io.valnevo.network.utils

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** A simple [Call.Factory] and [WebSocket.Factory] class for our network software client. */
class LoggingOkHttpClient(
    private val delegate: OkHttpClient,
) : Call.Factory, WebSocket.Factory {
    override fun newCall(request: Request): Call = delegate.newCall(request)

    override fun newWebSocket(request: Request, listener: WebSocketListener): WebSocket {
        /* log all WebSockets */
        val loggingListener = LoggingWebSocketListener("SOCKET.IO-WS")
        val compositeListener = CompositeListener(listener, loggingListener)

        // The delegate still opens the socket, so its own settings apply and only the listener
        // differs.
        return delegate.newWebSocket(request, compositeListener)
    }
}
