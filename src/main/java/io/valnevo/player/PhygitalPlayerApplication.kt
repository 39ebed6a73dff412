/*
 * Sets up the app at startup: plants Timber trees, one of which appends each log entry to a file
 * log, then builds the DI component that injects this object, then starts analytics, checks the
 * signature and installs a crash handler. The component must be built before clientIdentifiers and
 * signature are read, because both are lateinit and only filled by inject.
 */
package io.valnevo.player

import android.app.Application
import android.content.Intent
import io.valnevo.model.ClientIdentifiers
import io.valnevo.network.FileLog
import io.valnevo.player.di.ApplicationComponent
import io.valnevo.utils.logger.ErrorsReportingLogTree
import io.valnevo.utils.logger.TreeWithCodeLink
import io.valnevo.utils.signature.Signature
import javax.inject.Inject
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import timber.log.Timber

class PhygitalPlayerApplication : Application() {

    /**
     * The SupervisorJob keeps one failing child from cancelling the others, and the handler logs
     * failures instead of letting them crash.
     */
    private val appCoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main + CoroutineExceptionHandler { _, throwable -> Timber.e(throwable) }
    )

    @Inject
    lateinit var clientIdentifiers: ClientIdentifiers

    @Inject
    lateinit var signature: Signature

    /**
     * Throws if read before onCreate assigns it; KioskService reads it to inject itself.
     */
    var applicationComponent: ApplicationComponent by Delegates.notNull()
        protected set

    override fun onCreate() {
        super.onCreate()

        // Created before the component so that the same instance both backs the log tree and is
        // bound into the component through bindFileLog.
        val fileLog = FileLog(this, appCoroutineScope)
        Timber.plant(
            ErrorsReportingLogTree(),
            TreeWithCodeLink({ logEntry -> fileLog.write(logEntry.toString()) }, true)
        )

        YMetricaWrapper.initAnalyticsTools(this)

        applicationComponent = ApplicationComponent.builder()
            .bindApplication(this)
            .bindFileLog(fileLog)
            .build()
            .apply { inject(this@PhygitalPlayerApplication) }

        YMetricaWrapper.initProfileID(clientIdentifiers)
        signature.validSignature()

        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Opens KioskActivity in a fresh cleared task, then still hands the exception to the
        // previously installed handler, if any.
        Thread.setDefaultUncaughtExceptionHandler { thread, exception ->
            Timber.e(exception, "Uncaught exception, restarting activity")
            val intent = Intent(this, KioskActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            this@PhygitalPlayerApplication.startActivity(intent)
            defaultHandler?.uncaughtException(thread, exception)
        }
    }
}
