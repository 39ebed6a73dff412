package io.valnevo.player

import io.valnevo.network.FileLog
import io.valnevo.network.NetworkManager
import io.valnevo.network.zip
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Runs every two minutes, starting immediately; errors are only logged at debug level.
 */
internal fun CoroutineScope.startReportingCachedFiles(nm: NetworkManager) {
    startIntervalJob(
        intervalMillis = TimeUnit.MINUTES.toMillis(2),
        reportError = { e -> Timber.d(e, "Reporting cached files error") },
    ) {
        nm.reportCachedFiles()
    }
}

/**
 * Runs every five minutes, starting immediately; errors are only logged at debug level.
 */
internal fun CoroutineScope.startReportingPlayback(nm: NetworkManager) {
    startIntervalJob(
        intervalMillis = TimeUnit.MINUTES.toMillis(5),
        reportError = { e -> Timber.d(e, "Reporting playback error") },
    ) {
        nm.reportPlayback()
    }
}

internal fun CoroutineScope.startReportingLogFile(nm: NetworkManager, fileLog: FileLog): Job {
    return startIntervalJob(
        intervalMillis = TimeUnit.HOURS.toMillis(1),
        startDelay = TimeUnit.HOURS.toMillis(1),
        reportError = { e -> Timber.d(e, "Reporting log file error") },
        block = {
            val logs = fileLog.pullLogs()
            try {
                if (!logs.exists() || !logs.isFile) {
                    Timber.d("Файл логов $logs отсутствует")
                    false
                } else {
                    val zipped = logs.zip()
                    if (zipped == null) {
                        false
                    } else {
                        val success = nm.reportFileLog(zipped)
                        if (success) {
                            Timber.d("Файл логов $logs успешно отправлен")
                        } else {
                            Timber.e("Файл логов $logs не отправлен")
                        }
                        // The zip is removed whether or not the upload succeeded.
                        zipped.delete()
                        success
                    }
                }
            } finally {
                // Pulled logs are deleted even on failure or exception, so they are never resent.
                logs.delete()
            }
        },
    )
}

// Runs [block] repeatedly; after a successful run the next one starts [intervalMillis] after the previous start,
// after a failed run it waits the full interval.
private fun CoroutineScope.startIntervalJob(
    intervalMillis: Long,
    startDelay: Long = 0,
    reportError: (Throwable) -> Unit,
    block: suspend () -> Boolean,
): Job = launch {
    if (isActive) delay(startDelay)
    while (isActive) {
        val startTime = System.currentTimeMillis()
        val success = try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            reportError(e)
            false
        }
        // With a 2-minute interval and a 30 s run, this waits 90 s. A run longer than the interval
        // gives wait <= 0, so the next run starts at once.
        val wait = if (success) startTime + intervalMillis - System.currentTimeMillis() else intervalMillis
        if (wait > 0) delay(wait)
    }
}
