/*
 * Queues log lines from any caller in a bounded channel and, once started, writes them one per
 * line to a file in the app cache on the IO dispatcher. One mutex orders setup, each line's write,
 * stop and export, so the shared writer is never swapped in the middle of a line; pullLogs renames
 * the current file to a timestamp and reopens a fresh one.
 */
package io.valnevo.network

import android.app.Application
import java.io.File
import java.io.OutputStreamWriter
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class FileLog(app: Application, parent: CoroutineScope) {
    /**
     * Child of the parent's job, so cancelling the parent ends all work here, while one failed
     * launch leaves the others running.
     */
    private val scope = parent + SupervisorJob(parent.coroutineContext.job) + Dispatchers.IO

    private var writeJob: Job? = null
    private val logChannel = Channel<String>(
        capacity = Channel.BUFFERED,
        onBufferOverflow = BufferOverflow.DROP_OLDEST // Drop logs on overflow
    )
    private val logFlow = logChannel.receiveAsFlow()
    private val logsDir = File(app.cacheDir, "logs/")
    private val logFile = File(logsDir, "log.txt")
    private val mutex = Mutex()
    private var writer by Delegates.notNull<OutputStreamWriter>()

    init {
        scope.launch {
            mutex.withLock {
                logsDir.mkdirs()
                prepareLogFile()
            }
        }
    }

    fun start() {
        scope.launch {
            mutex.withLock {
                if (writeJob != null) return@launch
                // start may take the mutex before init's setup, so it makes the folder too.
                logsDir.mkdirs()
                prepareLogFile()
                // The collector runs in its own coroutine and takes the mutex for each line only
                // after this block releases it; it reads writer each time, so it picks up the new
                // writer pullLogs installs.
                writeJob = logFlow
                    .onEach { mutex.withLock { writer.append(it).appendLine() } }
                    .launchIn(scope)
            }
        }
    }

    fun stop() {
        scope.launch {
            mutex.withLock {
                // cancel returns Unit, so the elvis returns early only when no job exists; the
                // channel stays open, so lines sent after stop wait there for the next start.
                writeJob?.cancel() ?: return@launch
                writer.close()
                writeJob = null
            }
        }
    }

    suspend fun pullLogs(): File {
        return scope.async {
            mutex.withLock {
                writer.close()
                // For example, a time part 10:15:30 becomes 10-15-30 and spaces become
                // underscores, giving a usable file name.
                val timestamp = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.UK)
                    .format(Date())
                    .replace(" ", "_")
                    .replace(':', '-')
                val exportFile = File(logsDir, timestamp)
                Files.move(
                    logFile.toPath(), exportFile.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING
                )
                prepareLogFile()
                return@withLock exportFile
            }
        }.await()
    }

    private fun prepareLogFile() {
        logFile.createNewFile()
        // The writer that init or pullLogs opened is closed before a new one takes its place;
        // before the first one there is none to close.
        runCatching { writer.close() }
        // File.writer() opens without append, so each new writer starts log.txt empty.
        writer = logFile.writer()
    }

    fun write(message: String) {
        // Never suspends, so callers are not held up by the file writer.
        logChannel.trySend(message)
    }
}
