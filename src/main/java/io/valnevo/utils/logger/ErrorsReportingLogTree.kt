package io.valnevo.utils.logger

import android.util.Log
import com.yandex.metrica.YandexMetrica

/**
 * Reports error-level logs to analytics; lower levels are left to the other trees.
 */
class ErrorsReportingLogTree : BaseReportingLogTree() {
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (priority < Log.ERROR) return
        YandexMetrica.reportError(message, throwableWithStackTrace(message, t))
    }
}
