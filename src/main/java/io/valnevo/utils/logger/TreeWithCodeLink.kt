/*
 * Prefixes each log message with a "(File:line): " link to the logging call and passes every entry
 * to externalLogger, also printing it through DebugTree when isDebug is true. Timber calls
 * createStackElementTag before log on the same thread, so the link is held in a ThreadLocal and
 * taken in log; if no tag was made, log builds the link from a fresh stack trace at
 * CALL_STACK_INDEX.
 */
package io.valnevo.utils.logger

import timber.log.Timber

class TreeWithCodeLink(
    private val externalLogger: (logEntry: LogEntry) -> Unit,
    isDebug: Boolean
) : Timber.DebugTree() {

    companion object {
        private const val CALL_STACK_INDEX = 5
    }

    private val codeLink = ThreadLocal<String>()

    private val logRef: (priority: Int, tag: String?, message: String, t: Throwable?) -> Unit =
        if (isDebug) { priority, tag, message, throwable ->
            super.log(priority, tag, message, throwable)
            externalLogger(LogEntry(priority, tag, message, throwable))
        } else { priority, tag, message, throwable ->
            externalLogger(LogEntry(priority, tag, message, throwable))
        }

    override fun createStackElementTag(element: StackTraceElement): String? {
        codeLink.set(createCodeLink(element))
        return super.createStackElementTag(element)
    }

    private fun createCodeLink(element: StackTraceElement): String {
        return if (element.lineNumber > 0) {
            String.format("(%s:%s): ", element.fileName, element.lineNumber)
        } else ""
    }

    private fun createCodeLink(stackTrace: Array<StackTraceElement>): String {
        check(stackTrace.size > CALL_STACK_INDEX) { "Synthetic stacktrace didn't have enough elements: are you using proguard?" }
        return createCodeLink(stackTrace[CALL_STACK_INDEX])
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        val codeLink = codeLink.get() ?: run {
            val stackTrace = Throwable().stackTrace
            createCodeLink(stackTrace)
        }
        // Cleared so that a later call that skips tag creation never reuses this link.
        this.codeLink.set(null)
        logRef(priority, tag, codeLink + message, t)
    }
}
