package io.valnevo.utils.logger

import java.util.Arrays

import timber.log.Timber

abstract class BaseReportingLogTree : Timber.Tree() {

    /**
     * Return throwable with stacktrace, info about logger call and target.
     */
    internal fun throwableWithStackTrace(message: String?, throwable: Throwable?): Throwable {
        if (throwable != null) return throwable

        val exception = RuntimeException(message)
        val stackTrace = exception.stackTrace
        // Frames from this class, ErrorsReportingLogTree and Timber are skipped, so the trace starts
        // at the code that called the logger.
        val trimIndex = stackTrace.indexOfFirst {
            !(it.className == BaseReportingLogTree::class.java.name || it.className == ErrorsReportingLogTree::class.java.name || it.className.startsWith(Timber::class.java.`package`.name))
        }
        // If every frame is skipped, indexOfFirst returns -1 and the full trace is kept.
        if (trimIndex >= 0 && trimIndex < stackTrace.size) {
            exception.stackTrace = Arrays.copyOfRange(stackTrace, trimIndex, stackTrace.size)
        }
        return exception
    }
}
