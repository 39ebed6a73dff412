/*
 * Retries requests meant for a primary server against backup servers. Requests for other hosts
 * pass straight through; for the primary host, an IOException triggers each fallback in list
 * order, and the first response returned wins. HTTP error statuses are responses, not exceptions,
 * so they never trigger a fallback.
 */
package io.valnevo.network

import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Response
import timber.log.Timber

class FallbackInterceptor(
    private val primaryBaseUrl: String,
    private val fallbackBaseUrls: List<String>
) : Interceptor {

    private data class ServerInfo(val host: String, val schemeHost: String)

    /**
     * Both are parsed once at construction, so a malformed base URL fails here rather than per
     * request.
     */
    private val primaryInfo = parseServerInfo(primaryBaseUrl)
    private val fallbackInfos = fallbackBaseUrls.map { parseServerInfo(it) }

    private fun parseServerInfo(url: String): ServerInfo {
        val parsed = url.toHttpUrl()
        return ServerInfo(parsed.host, "${parsed.scheme}://${parsed.host}")
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        if (originalRequest.url.host != primaryInfo.host) {
            return chain.proceed(originalRequest)
        }

        try {
            return chain.proceed(originalRequest)
        } catch (e: IOException) {
            Timber.w(e, "FallbackInterceptor: primary server failed (${originalRequest.url})")

            for ((index, fallback) in fallbackInfos.withIndex()) {
                Timber.d("FallbackInterceptor: trying fallback ${index + 1}/${fallbackInfos.size} (${fallback.host})")
                val newUrlStr = originalRequest.url.toString().replace(primaryInfo.schemeHost, fallback.schemeHost)
                val newUrl = newUrlStr.toHttpUrl()
                val newRequest = originalRequest.newBuilder()
                    .url(newUrl)
                    .build()
                try {
                    return chain.proceed(newRequest)
                } catch (fallbackError: IOException) {
                    Timber.w(fallbackError, "FallbackInterceptor: fallback ${fallback.host} also failed")
                }
            }

            Timber.e(e, "FallbackInterceptor: all servers failed")
            // The primary's exception, not the last fallback's, reaches the caller.
            throw e
        }
    }
}
