/*
 * A fullscreen landscape activity that plays a SMIL playlist on a renderer surface. onCreate
 * injects dependencies, stacks the renderer's surface under the content, overlay and settings
 * views, and starts the autostart and kiosk services. It then launches two IO coroutines,
 * loadContent and takeScreenshot, which run only while the activity is at least started. Each
 * onResume re-enters immersive mode, takes a screen wake lock, starts answering "ping" broadcasts
 * and hands smilProvider the cached SMIL or the built-in one; onPause reverses these steps.
 * processPlaylist walks the element tree, fanning Par and Seq out to helpers and gating each media
 * item on syncNetworkManager.needPlay.
 */
package io.valnevo.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.provider.Settings
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import io.valnevo.model.IElement
import io.valnevo.model.Image
import io.valnevo.model.Par
import io.valnevo.model.Prefetch
import io.valnevo.model.Seq
import io.valnevo.model.Video
import io.valnevo.model.Web
import io.valnevo.network.FileCache
import io.valnevo.network.NetworkManager
import io.valnevo.network.SyncNetworkManager
import io.valnevo.player.autostart.KioskAutostartService
import io.valnevo.player.view.LayoutImpl
import io.valnevo.player.view.PlaylistRenderer
import io.valnevo.smilplayer.R
import io.valnevo.utils.signature.Signature

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar

import javax.inject.Inject

import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

import timber.log.Timber

/**
 * Holds the renderer and broadcast manager as lateinit fields set in onCreate, so neither may be
 * touched before onCreate has run.
 */
class KioskActivity : AppCompatActivity() {
    lateinit var playlistRenderer: PlaylistRenderer
    lateinit var localBroadcastManager: LocalBroadcastManager
    private var screenLock: PowerManager.WakeLock? = null
    /**
     * Sent as the "SLEEP" extra of the ping response when the activity pauses; while resumed,
     * replies carry 5 instead.
     */
    var SLEEP_TIME = 15

    @Inject
    lateinit var smilProvider : SmilProvider

    @Inject
    lateinit var sharedPreference: SharedPreferences

    @Inject
    lateinit var signature: Signature

    @Inject
    lateinit var nm: NetworkManager

    @Inject
    lateinit var syncNetworkManager: SyncNetworkManager



    /**
     * One Intent is reused for every response, and each putExtra overwrites "SLEEP", so a
     * broadcast carries the value set just before it is sent.
     */
    val intentResponse = Intent("ping_response")

    // Handling ping message
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Registered in onResume and unregistered in onPause, so a ping gets a reply only while
        // the activity is resumed.
        override fun onReceive(context: Context?, intent: Intent) {
            Timber.d("MessagePing ping recv")
            Timber.d("MessagePing ping_response send")
            localBroadcastManager.sendBroadcast(intentResponse.putExtra("SLEEP", 5))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        (applicationContext as PhygitalPlayerApplication).applicationComponent.inject(this)
        signature.validSignature()
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        playlistRenderer = PlaylistRenderer(this)
        val rootView = layoutInflater.inflate(R.layout.activity_kiosk, null) as ViewGroup
        // Inserting at index 0 makes the surface the first child, so the layout's own views are
        // drawn on top of it.
        rootView.addView(playlistRenderer.surfaceView, 0)

        val viewsContent = rootView.findViewById<ViewGroup>(R.id.content)
        val viewsOverlay = rootView.findViewById<View>(R.id.overlay)
        val viewsSettings = rootView.findViewById<View>(R.id.settings)

        val counter = createClickCounter(clicks = 5u)
        val settings = createSettingsHandler(viewsSettings)

        // Every tap first calls settings(false), and settings(true) follows only when the counter
        // made with clicks = 5 returns true.
        viewsOverlay.setOnClickListener {
            settings(false)
            if (counter()) settings(true)
        }

        setContentView(rootView)
        val context = this
        var screenshotJob : Job? = null

        // check that permission for drawing overlays has been granted
        if (!Settings.canDrawOverlays(this)) {
            val canDrawIntent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.packageName)
            )

            startActivity(canDrawIntent)
        }

        // Start kiosk autostart foreground service
        try {
            val autostartIntent = Intent(this, KioskAutostartService::class.java)
            // A failure to start the foreground service is only logged, so the player still comes
            // up.
            startForegroundService(autostartIntent)
        } catch (e: Exception) {
            Timber.e(e, "Failed to start KioskAutostartService")
        }

        // start kiosk service
        startService(Intent(context, KioskService::class.java))

        // Shared with loadContent and passed down to parContent, where a Par with a begin time
        // waits on it. Its starting value is "Test".
        val barcodeStateFlow = MutableStateFlow("Test")

        // Assigned here, before onResume registers the ping receiver on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this)
        // launchWhenStarted suspends the block while the activity is below STARTED, and the IO
        // dispatcher keeps content loading off the main thread.
        lifecycleScope.launchWhenStarted {
            withContext(Dispatchers.IO) {
                loadContent(context, viewsContent, barcodeStateFlow)
            }
        }

        lifecycleScope.launchWhenStarted {
            withContext(Dispatchers.IO) {
                // screenshotJob is still null when it is handed over here.
                takeScreenshot(context, screenshotJob)
            }
        }

    }

    override fun onResume() {
        super.onResume()
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The wake lock is created once and reused. The isHeld checks here and in onPause keep
        // each acquire matched by one release.
        if (screenLock == null) {
            // keep the screen bright and wake it up when the lock is acquired
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            screenLock =
                powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG")
        }
        screenLock?.let {
            if (!it.isHeld) {
                // acquire() with no timeout holds the lock until onPause releases it.
                it.acquire()
            }
        }


        playlistRenderer.resume()
        localBroadcastManager.registerReceiver(mMessageReceiver, IntentFilter("ping"))

        lifecycleScope.launchWhenResumed {
            Timber.d("Load smil on resume")
            // The elvis operator loads DefaultSmil only when no cached SMIL exists, so the apply
            // block logs only when the fallback is used.
            smilProvider.setSmil(FileCache.loadSmil(application) ?: DefaultSmil.load(application).apply {
                Timber.d("No cached smil, falling back to the built-in playlist")
            })
        }
    }

    override fun onPause() {
        super.onPause()
        playlistRenderer.pause()
        // Listeners get SLEEP_TIME before the receiver is removed, which means this is the last
        // reply they see until the next resume.
        localBroadcastManager.sendBroadcast(intentResponse.putExtra("SLEEP", SLEEP_TIME))
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
        screenLock?.let {
            if (it.isHeld) {
                it.release()
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty grantResults gives firstOrNull() == null, which is not PERMISSION_GRANTED, so a
        // cancelled request also shows the toast and finishes the activity.
        if (requestCode == CODE_PERM && grantResults.firstOrNull() != PERMISSION_GRANTED) {
            Toast.makeText(this, "Error Permissions", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    private fun updateSurfaceSize(surfaceView: GLSurfaceView, rootLayout: LayoutImpl) {
        // size the surface to match the root layout
        runOnUiThread {
            val params = surfaceView.layoutParams
            params.width = rootLayout.head.layout.rootLayout.width
            params.height = rootLayout.head.layout.rootLayout.height
            surfaceView.layoutParams = params
        }
    }

    /**
     * Dispatches a SMIL element to the matching player
     */
    internal suspend fun processPlaylist(
        element: IElement,
        rootLayout: LayoutImpl,
        barcodeData: MutableStateFlow<String>
    ) {
        Timber.d("Successful processPlaylist isActive = ${coroutineContext.isActive} $element")

        when (element) {
            is Par -> parContent(element, rootLayout, barcodeData)
            is Seq -> seqContent(element, rootLayout, barcodeData)
            is Image -> playImage(element, rootLayout)
            is Video -> playVideo(element, rootLayout)
            is Web -> playWeb(element, rootLayout)
            is Prefetch -> {
                Timber.d("Prefetch Start " + element.src)
                // src must be non-null here, or !! throws. The call suspends until getContent
                // returns, so the next sequential element waits for the prefetch.
                nm.getContent(element.src!!)
                Timber.d("Prefetch End " + element.src)
            }
            else -> Timber.d("Successful play ${element}")
        }
    }

    /**
     * Play Par-objects in parallel
     */
    private suspend fun parContent(
        parallelElement: Par,
        rootLayout: LayoutImpl,
        barcodeData: MutableStateFlow<String>
    ) {
        Timber.d("Par Start: $parallelElement")

        val parElements = parallelElement.elements
        // A Par without an element list only logs an error; it neither waits for a barcode nor
        // loops.
        if (parElements == null) {
            Timber.e("%s contains no elements", parallelElement)
            return
        }
        val beginTime = parallelElement.begin
        // StateFlow.first checks the current value and then each new one, suspending until
        // parContentFirstMatches accepts one. If "Test" already matches, it returns at once.
        if (beginTime != null) {
            val value = barcodeData.first { parContentFirstMatches(beginTime, it) }
            Timber.d("Successful mutableState ${parallelElement.id} $value")
        }

        // null gives one pass and "indefinite" gives -1. Any other text is parsed, and a
        // non-numeric string throws NumberFormatException.
        var remaining: Int = when (val remainingStr = parallelElement.repeatCount) {
            //Defaults to 1
            null -> 1
            //Negative numbers for indefinite
            "indefinite" -> -1
            // A string containing a number is what we hope for
            else -> Integer.parseInt(remainingStr)
        }

        //Keep looping until it's time to quit
        while (remaining != 0 && coroutineContext.isActive) {
            Timber.d("Par Start remaining=${remaining}: $parallelElement")
            // coroutineScope returns only when every child launched by parContentJobs has
            // finished, so passes never overlap.
            coroutineScope { parContentJobs(parElements, this@KioskActivity, rootLayout, barcodeData) }
            Timber.d("Par End remaining=${remaining}: $parallelElement")
            if (remaining != -1) {
                //Only count down if it's not an indefinite loop
                remaining--
            }
        }
        Timber.d("Par End: $parallelElement")
    }

    private suspend fun seqContent(
        sequenceElement: Seq,
        rootLayout: LayoutImpl,
        barcodeData: MutableStateFlow<String>
    ) {
        // The scope makes seqContent suspend until every coroutine launched by playSeqContent
        // completes.
        coroutineScope { playSeqContent(sequenceElement, this@KioskActivity, rootLayout, barcodeData) }
    }

    private  suspend fun playImage(imageElement: Image, rootLayout: LayoutImpl) {
        // When needPlay returns false the image is skipped entirely and nothing is launched.
        if (!syncNetworkManager.needPlay(imageElement)) {
            return
        }
        // hashCode becomes the identifier handed to playImageHandler. Elements that compare equal
        // give the same value.
        val hash = imageElement.hashCode()
        Timber.d("ImageContent hash: $hash, $imageElement")
        coroutineScope { playImageHandler(hash, this@KioskActivity, imageElement, rootLayout) }
    }

    private suspend fun playVideo(videoElement: Video, rootLayout: LayoutImpl) {
        // When needPlay returns false the video is skipped, and the caller moves on at once.
        if (!syncNetworkManager.needPlay(videoElement)) {
            return
        }
        val hash = videoElement.hashCode()
        Timber.d("VideoContent hash: $hash, $videoElement")
        // Suspends until every job started by playVideoJobs ends, so the log after it marks the
        // end of playback.
        coroutineScope { playVideoJobs(hash, this@KioskActivity, videoElement, rootLayout) }
        Timber.d("VideoContent after cor scope: $hash")
    }

    private suspend fun playWeb(webElement: Web, rootLayout: LayoutImpl) {
        // When needPlay returns false the web element is skipped without being shown.
        if (!syncNetworkManager.needPlay(webElement)) {
            return
        }
        val hash = webElement.hashCode()
        Timber.d("WebContent hash: $hash, $webElement")
        // The scope keeps playWeb suspended until every job started by playWebJobs has
        // finished.
        coroutineScope { playWebJobs(hash, this@KioskActivity, webElement, rootLayout) }
        Timber.d("WebContent after cor scope: $hash")
    }

    private fun hide() {
        // On API 28+ content may extend into display cutouts along the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Go Full Screen even for Cutout devices
            val layoutParams = window.attributes
            layoutParams.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // API 30+ hides the bars through the insets controller and lets a swipe show them briefly.
        // Older levels fall back to the deprecated flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            window.insetsController?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    companion object {
        /**
         * Compared with requestCode in onRequestPermissionsResult to pick out this activity's
         * permission request.
         */
        const val CODE_PERM = 666
    }

    /**
     * Copies the bytes in 1 KB chunks into filesDir/printerscreenshots, creating the folder if
     * needed. The name is built from the current epoch milliseconds. I/O errors are printed, not
     * rethrown.
     */
    private fun saveJPGArrayReady(jpgArray: ByteArray) {
        // Save file
        val inputStream = ByteArrayInputStream(jpgArray)

        // Path to the Screenshot
        val fileName = "hari" + Calendar.getInstance().timeInMillis.toString() + ".jpeg"
        val directory = File(filesDir, "printerscreenshots")
        directory.mkdirs()
        try {
            val file = File(directory, fileName)
            FileOutputStream(file).use { outputStream ->
                val buffer = ByteArray(1024)
                var length = 0
                // read returns -1 at the end of the array, so an empty array yields an empty file.
                while (inputStream.read(buffer).also { length = it } > 0) {
                    outputStream.write(buffer, 0, length)
                }
            }
            inputStream.close()
            Timber.d("tmpFile = ${file.absolutePath} size ${jpgArray.size}")
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Created at the view's size on the first capture and reused, so later captures overwrite the
     * same bitmap.
     */
    internal var captureSurfaceBitmap: Bitmap? = null

    /**
     * Capture a screenshot of [videoView], a [SurfaceView].
     */
    suspend fun captureSurfaceView(videoView: SurfaceView): Bitmap? = suspendCoroutine { continuation ->
        if (captureSurfaceBitmap == null) {
            captureSurfaceBitmap = Bitmap.createBitmap(
                videoView.width,
                videoView.height,
                Bitmap.Config.ARGB_8888
            )
        }
        // A new HandlerThread is started for each capture so PixelCopy delivers its result off
        // the main thread. It is handed to captureListener along with the continuation.
        val handlerThread = HandlerThread("PixelCopier")
        handlerThread.start()
        try {
            PixelCopy.request(videoView, captureSurfaceBitmap!!, captureListener(continuation, this, handlerThread),
                Handler(handlerThread.looper)
            )
        } catch (e: IllegalArgumentException) {
            Timber.d(e,"captureSurfaceView Error")
            // No listener will run, so the thread is ended here.
            handlerThread.quitSafely()
            continuation.resume(null)
            e.printStackTrace()
        }
    }

}
