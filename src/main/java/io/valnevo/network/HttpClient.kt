/*
 * Builds an OkHttp-backed Ktor client that stamps every request with device identifiers and fresh
 * disk, CPU and RAM readings, and retries failed calls. When both a primary URL and at least one
 * fallback URL are given, it also adds a FallbackInterceptor. The client is returned inside
 * HttpClientWrapper.
 */
package io.valnevo.network

import android.content.Context
import android.os.StatFs
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.logging.LoggingConfig
import io.ktor.client.plugins.logging.SIMPLE
import io.ktor.client.request.header
import io.valnevo.model.ClientIdentifiers

fun createHttpClient(
    context: Context,
    clientIdentifiers: ClientIdentifiers,
    primaryServerUrl: String = "",
    fallbackServerUrl: String = ""
): HttpClientWrapper {
    // The disk headers describe the file system that holds this directory.
    val filesDir = FileCache.getSmilFilesDir(context)

    val client = HttpClient(OkHttp) {
        // For example, "a, ,b" gives [a, b]; the default empty string splits into one blank entry,
        // which is filtered out, leaving none.
        val fallbackServers = fallbackServerUrl.split(",").map { it.trim() }.filter { it.isNotBlank() }
        if (primaryServerUrl.isNotBlank() && fallbackServers.isNotEmpty()) {
            engine { addInterceptor(FallbackInterceptor(primaryServerUrl, fallbackServers)) }
        }
        install(DefaultRequest) {
            header("identification", clientIdentifiers.identification)
            header("versionName", clientIdentifiers.versionName)
            header("versionCode", clientIdentifiers.versionCode)
            header("manufacturer", clientIdentifiers.manufacturer)
            header("model", clientIdentifiers.model)
            header("osVersion", clientIdentifiers.osVersion)
            header("clid", clientIdentifiers.clid)

            // The disk figures come from a StatFs made each time the block runs.
            val stat = StatFs(filesDir.path)
            header("totalBytes", stat.totalBytes)
            header("availableBytes", stat.availableBytes)
            header("cpuUsagePercent", getCpuProcessUsage())

            val memoryInfo = context.getMemoryInfo()
            header("ramUsagePercent", memoryInfo.getRamUsagePercent())
            header("ramTotalMB", memoryInfo.getRamTotalMB())
        }
        install(HttpTimeout) {
            // Long.MAX_VALUE removes any practical limit on request, connect and socket time.
            requestTimeoutMillis = Long.MAX_VALUE
            connectTimeoutMillis = Long.MAX_VALUE
            socketTimeoutMillis = Long.MAX_VALUE
        }
        install(HttpRequestRetry) {
            // Up to five retries after an exception or a 5xx response, with the delay growing
            // exponentially between attempts.
            retryOnExceptionOrServerErrors(5)
            exponentialDelay()
        }
    }
    return HttpClientWrapper(client)
}

private fun LoggingConfig.configureLogging() {
    logger = Logger.SIMPLE
    level = LogLevel.ALL
}
