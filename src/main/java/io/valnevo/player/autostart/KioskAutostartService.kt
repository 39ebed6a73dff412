/*
 * Keeps the kiosk player alive as a foreground service that acts as a watchdog. On creation it
 * injects its dependencies, shows an ongoing notification and starts pinging the player every five
 * seconds over LocalBroadcastManager. Each ping arms a two second delayed restart of KioskActivity
 * on the main-thread handler. A "ping_response" broadcast cancels that restart and holds back
 * further pings for the number of seconds in its SLEEP extra. The notification's stop action comes
 * back through onStartCommand as ACTION_STOP, while any other start leaves the service sticky.
 */
package io.valnevo.player.autostart

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.valnevo.player.KioskActivity
import io.valnevo.player.PhygitalPlayerApplication
import io.valnevo.smilplayer.R
import io.valnevo.utils.coroutines.flow.timerFlow
import io.valnevo.utils.signature.Signature
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.onEach
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import timber.log.Timber

class KioskAutostartService : LifecycleService() {
    @Inject
    lateinit var signature: Signature

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Restarts KioskActivity as the only activity of a new task, and runs only when a ping goes
     * unanswered for PING_TIME.
     */
    private val startActivityRunner = Runnable {
        Timber.d("MessagePing startActivityRunner ")
        val intent = Intent(this, KioskActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    }
    /**
     * Wall-clock time in milliseconds before which no ping is sent, so the initial 0 lets the
     * first tick ping at once.
     */
    private var endTimer = 0L
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            Timber.d("MessagePing ping-response recv")
            // A missing SLEEP extra counts as 30 seconds, so a response at t = 1000 ms sets
            // endTimer to 31000 ms.
            setEndTimer(intent.getIntExtra("SLEEP", 30).toLong())
            // removeCallbacks drops every pending post of the runner, including any left by
            // earlier unanswered pings.
            handler.removeCallbacks(startActivityRunner)
        }
    }

    /**
     * Assigned in startPing, which onCreate calls, so onDestroy can unregister through it.
     */
    lateinit var localBroadcastManager: LocalBroadcastManager

    override fun onCreate() {
        super.onCreate()
        (applicationContext as PhygitalPlayerApplication).applicationComponent.inject(this)
        // verify signature
        signature.validSignature()
        // run as foreground service
        runAsForeground()

        startPing()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        // stop service immediately
        if (intent?.action == ACTION_STOP) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }

        // START_STICKY asks the system to recreate the service after it is killed, so the watchdog
        // keeps running.
        return START_STICKY


    }

    override fun onDestroy() {
        // The pending restart is cancelled first so a destroyed service cannot relaunch the
        // activity.
        handler.removeCallbacks(startActivityRunner)
        localBroadcastManager.unregisterReceiver(mMessageReceiver)
        super.onDestroy()


    }

    private fun runAsForeground() {
        // Create a PendingIntent for the notification
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, KioskActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Sends ACTION_STOP back to this service, where onStartCommand removes the notification
        // and stops it.
        val stopPendingIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, KioskAutostartService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Create the notification for the foreground service
        val notification = NotificationCompat.Builder(this, createNotificationChannel())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentTitle(getString(R.string.kiosk_service_notification_title))
            .setContentText(getString(R.string.kiosk_service_notification_text))
            .setSmallIcon(network.R.drawable.ic_launcher_foreground)
            // Intent to be called when the user clicks on the notification
            .setContentIntent(openIntent)
            // buttons to stop service
            .addAction(0, getString(R.string.kiosk_service_stop), stopPendingIntent)
            .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()

        // The special-use type is passed only from Android 14 on, and earlier versions get 0.
        ServiceCompat.startForeground(
            this,
            ONGOING_NOTIFICATION_ID,
            notification,
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
        )
    }

    /**
     * Returns the channel ID so the notification builder can take it inline, and low importance
     * keeps the ongoing notification silent.
     */
    private fun createNotificationChannel(): String {
        val chan = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.kiosk_service_channel_name),
            NotificationManager.IMPORTANCE_LOW
        )
        chan.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(chan)
        return CHANNEL_ID
    }

    private fun startPing() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this)
        localBroadcastManager.registerReceiver(
            mMessageReceiver,
            IntentFilter("ping_response")
        )
        // Collection runs only while the lifecycle is at least STARTED, which LifecycleService
        // reaches on a start command, so pinging begins then rather than in onCreate.
        lifecycleScope.launchWhenStarted {
            timerFlow(5.toDuration(DurationUnit.SECONDS), dispatcher = Dispatchers.Main)
                .onEach { Timber.d("MessagePing tick") }
                .collect {
                    // ask the player for a response, restart the activity if none arrives in time
                    if (canSendPing) {
                        Timber.d("MessagePing ping send")
                        localBroadcastManager.sendBroadcast(Intent("ping"))
                        // Example: a ping at t = 5 s with no reply restarts the activity at t = 7
                        // s, while a reply carrying SLEEP = 30 at t = 5.1 s makes the following
                        // ticks skip pings until t = 35.1 s.
                        handler.postDelayed(startActivityRunner, PING_TIME)
                    }
                }
        }
    }

    private fun setEndTimer(tick: Long) {
        this.endTimer = System.currentTimeMillis()  + tick * 1000
    }

    /**
     * True once the quiet period set by the last response has passed.
     */
    private val canSendPing: Boolean
        get() = endTimer < System.currentTimeMillis()

    companion object {
        const val CHANNEL_ID = "kiosk_player_service"
        const val ONGOING_NOTIFICATION_ID = 6660
        const val ACTION_STOP = "io.valnevo.player.autostart.STOP"
        const val PING_TIME = 2000L
    }
}
