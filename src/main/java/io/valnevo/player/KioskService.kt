package io.valnevo.player

import android.content.Context
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import io.valnevo.network.FileCache
import io.valnevo.network.FileLog
import io.valnevo.network.NetworkManager
import io.valnevo.network.zip
import io.valnevo.utils.signature.Signature
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The background service: after the signing check it keeps the playlist up to date, sends the
 * status and the reports, and follows the SMIL's meta for file logging and the log upload.
 */
class KioskService : LifecycleService() {
    @Inject
    lateinit var nm: NetworkManager

    @Inject
    lateinit var smilProvider: SmilProvider

    @Inject
    lateinit var signature: Signature

    @Inject
    lateinit var fileLog: FileLog

    override fun onCreate() {
        super.onCreate()
        (applicationContext as PhygitalPlayerApplication).applicationComponent.inject(this)
        signature.validSignature()

        lifecycleScope.launch(Dispatchers.IO) {
            startUpdatingSmil(application, nm, smilProvider)
            startSendingStatus(nm)
            startReportingCachedFiles(nm)
            startReportingPlayback(nm)
            startFileLogging(nm, smilProvider, fileLog)
        }
    }
}

/**
 * Checks the playlist every minute, starting immediately; see [updateSmil].
 */
internal fun CoroutineScope.startUpdatingSmil(context: Context, nm: NetworkManager, smilProvider: SmilProvider) {
    startIntervalJob(
        intervalMillis = TimeUnit.MINUTES.toMillis(1),
        reportError = { e -> Timber.d(e, "Updating smil error") },
    ) {
        updateSmil(context, nm, smilProvider)
    }
}

/**
 * Downloads the playlist when the server's Last-Modified is newer than the last download, stores
 * it and hands it to [smilProvider]; then caches what the server's cache list names and deletes
 * the rest. False when the server could not be asked.
 */
internal suspend fun updateSmil(context: Context, nm: NetworkManager, smilProvider: SmilProvider): Boolean {
    val timestamp = nm.getSmilTimestamp() ?: return false
    val downloaded = FileCache.getContentFile(context, "smil_net")
    if (!downloaded.exists() || timestamp.time > downloaded.lastModified()) {
        val smil = nm.downloadSmil() ?: return false
        FileCache.saveSmil(context, smil)
        smilProvider.setSmil(smil)
    }
    val cacheContent = nm.downloadSmilCacheContent() ?: return false
    cacheContent.urls.forEach { nm.getContent(it) }
    nm.deleteContentExceptFor(cacheContent.urls.toSet())
    return true
}

/**
 * Sends the status every minute, starting immediately.
 */
internal fun CoroutineScope.startSendingStatus(nm: NetworkManager) {
    startIntervalJob(
        intervalMillis = TimeUnit.MINUTES.toMillis(1),
        reportError = { e -> Timber.d(e, "Sending status error") },
    ) {
        nm.sendStatus(NetworkManager.Status("online"))
        true
    }
}

/**
 * Follows the current SMIL's meta: log turns the file log on or off, collectLogs the hourly log
 * upload.
 */
internal fun CoroutineScope.startFileLogging(nm: NetworkManager, smilProvider: SmilProvider, fileLog: FileLog): Job = launch {
    var uploadJob: Job? = null
    smilProvider.currentSmil.filterNotNull().collect { smil ->
        val metas = smil.header.metas
        if (metas.any { it.log == true }) fileLog.start() else fileLog.stop()
        if (metas.any { it.collectLogs == true }) {
            if (uploadJob?.isActive != true) uploadJob = startReportingLogFile(nm, fileLog)
        } else {
            uploadJob?.cancel()
            uploadJob = null
        }
    }
}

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
