/*
 * Shows one layout region's content (an image, a video or a web page) by feeding it into a
 * SurfaceTexture bound to an external GL texture, which a sprite then draws scaled, placed and
 * rotated for the region. surfaceCreated must run before anything else, because it fills the
 * lateinit fields that draw and surfaceMode use. The suspend play functions switch the mode and
 * supply content. draw then copies the offscreen bitmap into the Surface for image and web modes,
 * while an ExoPlayer writes video frames into the Surface directly. Mode, Surface and buffers are
 * shared between coroutines, the main thread and whichever thread calls draw, under objectSync.
 */
package io.valnevo.player.view

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.net.Uri
import android.view.Surface
import android.view.ViewGroup

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import io.valnevo.model.Region
import io.valnevo.model.RootLayout
import io.valnevo.player.RegionRender
import io.valnevo.render.gles.Sprite2d
import io.valnevo.render.gles.Texture2dProgram

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import android.os.Handler
import android.os.Looper
import androidx.media3.common.PlaybackException
import io.valnevo.player.view.extensions.normTop
import io.valnevo.player.view.extensions.normHeight
import io.valnevo.player.view.extensions.normLeft
import io.valnevo.player.view.extensions.normWidth
import io.valnevo.render.ScaledDrawable2d
import io.valnevo.render.gles.Drawable2d
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.suspendCancellableCoroutine

import timber.log.Timber

/**
 * viewLayout supplies the Context and hosts the web view, region and rootlayout give the geometry,
 * and orientation is compared against the literal strings below, with null treated as landscape.
 */
class RegionRenderImpl(
    val viewLayout: ViewGroup,
    val region: Region,
    val rootlayout: RootLayout,
    val orientation: String?,
) : RegionRender {

    /**
     * Accessing these before surfaceCreated throws UninitializedPropertyAccessException.
     */
    lateinit var surfaceContentTexture: SurfaceTexture
    lateinit var regionContentProgram: Texture2dProgram
    lateinit var regionContentSprite: Sprite2d

    /**
     * Built on demand in video mode. playImage, a successful playWeb and release drop it.
     */
    var videoContent: ExoPlayer? = null
    /**
     * Null before surfaceCreated and after release. While null, the play methods and draw write no
     * content and surfaceMode leaves the mode unchanged.
     */
    private var surfaceContent: Surface? = null
    /**
     * The canvas draws into bufferBitmap, and bufferBitmapRect covers the whole bitmap. The bitmap
     * and the Surface are set in surfaceCreated and cleared together in release, which is why draw
     * can use bufferBitmap!! once surfaceContent is non-null.
     */
    var bufferCanvas: Canvas? = null
    var bufferBitmap: Bitmap? = null
    var bufferBitmapRect: Rect? = null

    var webContent: GLWebView? = null
    /**
     * Identity transform handed to the sprite draw, so only the sprite's own scale, position and
     * rotation apply.
     */
    val matrixE = floatArrayOf(
        1.0f, 0.0f, 0.0f, 0.0f,
        0.0f, 1.0f, 0.0f, 0.0f,
        0.0f, 0.0f, 1.0f, 0.0f,
        0.0f, 0.0f, 0.0f, 1.0f
    )

    /**
     * Guards mode, surfaceContent and the buffers. surfaceMode re-enters it from callers that
     * already hold it, which JVM monitors allow.
     */
    private val objectSync = Any()
    /**
     * Only IMAGE and WEB make draw copy the buffer; in INIT and VIDEO it just draws the sprite.
     */
    var mode: RegionRender.Mode = RegionRender.Mode.INIT

    fun getRegionName(): String {
        return region.name
    }

    /**
     * Builds the GL program, texture and sprite, binds the SurfaceTexture to that texture and
     * allocates the offscreen bitmap.
     */
    override fun surfaceCreated() {
        regionContentProgram = Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT)
            .apply { setTexSize(rootlayout.width, rootlayout.height) }

        val regionContentTextureId = regionContentProgram.createTextureObject()
        regionContentSprite = createRegionSprite(
            orientation,
            region,
            rootlayout,
            regionContentTextureId
        )

        // The buffer size is set to width by height without swapping, whereas the bitmap is
        // swapped in portrait, so Surface.drawBitmap stretches one onto the other.
        surfaceContentTexture = SurfaceTexture(regionContentTextureId).apply {
            setDefaultBufferSize(rootlayout.width, rootlayout.height)
        }
        surfaceContent = Surface(surfaceContentTexture)

        val bw: Int
        val bh: Int

        // For example, a 1920x1080 root layout in PORTRAIT gives a 1080x1920 bitmap.
        if (orientation.isPortrait()) {
            bw = rootlayout.height
            bh = rootlayout.width
        } else {
            bw = rootlayout.width
            bh = rootlayout.height
        }

        bufferBitmapRect = Rect(0, 0, bw, bh)
        bufferBitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
        bufferCanvas = Canvas(bufferBitmap!!)
    }

    /**
     * Decodes on the caller's dispatcher, then on the main thread switches to IMAGE and drops any
     * player, then waits durationMs whether or not decoding worked.
     */
    override suspend fun playImage(imageFile: File, durationMs: Long) {
        val bitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
        // A file that does not decode leaves the region as it was for the item's duration.
        if (bitmap != null) withContext(Dispatchers.Main) {
            synchronized(objectSync) {
                surfaceMode(RegionRender.Mode.IMAGE)
                releaseVideoContent()
                bufferCanvas?.apply {
                    // A null source rect takes the whole image and stretches it to fill the
                    // buffer, so the aspect ratio is not kept.
                    drawBitmap(bitmap, null, bufferBitmapRect!!, null)
                }
            }
        }

        delay(durationMs)
    }

    /**
     * Posts player setup to the view's thread and polls every 10 ms until the ended callback sets
     * the flag. A flag is used because the callback runs on another thread from this coroutine.
     */
    suspend fun playVideo1(videoUri: Uri) {
        try {
            val complete = AtomicBoolean(false)
            viewLayout.post {
                synchronized(objectSync) {
                    surfaceMode(RegionRender.Mode.VIDEO)
                    surfaceContent?.let {
                        createVideoContent()
                        updateVideoContent(videoUri) {
                            complete.set(true)
                        }
                    }
                }
            }
            while (!complete.get()) {
                delay(10L)
            }
        } finally {
            // Runs on completion or cancellation and is posted, so the stop happens on the thread
            // the player was built on.
            viewLayout.post { videoContent?.stop() }
        }
    }

    private fun createVideoContent() {
        // Builds the player at most once while videoContent is set.
        if (videoContent == null) {
            ExoPlayer.Builder(viewLayout.context).build().apply {
                setVideoSurface(surfaceContent)
                videoContent = this
            }
        }
    }

    /**
     * block runs once the player reports STATE_ENDED for the item set here.
     */
    private fun updateVideoContent(videoUri: Uri, block: () -> Unit) {
        videoContent?.apply {
            val mediaItem = MediaItem.fromUri(videoUri)
            setMediaItem(mediaItem)
            prepare()
            play()

            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_ENDED) {
                        block.invoke()
                    }
                }
            })
        }
    }

    /**
     * Switches to VIDEO on the main thread, reuses or builds the player on the current Surface,
     * and suspends until the player extension below returns a result. The player is stopped
     * afterwards but kept for the next video.
     */
    override suspend fun playVideo(videoUri: Uri) {
        Timber.d("playVideo started")
        try {
            val complete = AtomicBoolean(false)

            val job = withContext(Dispatchers.Main) {
                Timber.d("playVideo switched to main")
                synchronized(objectSync) {
                    Timber.d("playVideo set surfaceMode")
                    surfaceMode(RegionRender.Mode.VIDEO)

                    val localSurfaceContent = surfaceContent ?: run {
                        Timber.d("surfaceContent is null")
                        // With no Surface the block yields null, so nothing is played and only the
                        // finally stop runs.
                        return@withContext null
                    }
                    val videoPlayer = videoContent ?: run {
                        Timber.d("videoContent is null, recreating...")
                        ExoPlayer.Builder(viewLayout.context)
                            .build()
                            .also {
                                it.setVideoSurface(localSurfaceContent)
                                videoContent = it
                            }
                    }

                    // withContext waits for this child before returning, so playback has already
                    // finished by the time job is handed back. The lock is released right after
                    // launch, not held during playback.
                    return@withContext launch {
                        val completeResult = withContext(Dispatchers.Main.immediate) {
                            videoPlayer.playVideo(videoUri)
                        }

                        Timber.d("VideoPlaybackResult %s", completeResult)
                    }
                }
            }
            // Null only when there was no Surface.
            job?.join()
        } finally {
            Timber.d("TEST_1111 VideoContent completed")

            // The player is only touched on the main thread, where it is built. NonCancellable lets
            // the stop run when playback ends by cancellation.
            withContext(NonCancellable + Dispatchers.Main) {
                videoContent?.stop()
            }
        }
        Timber.d("playVideo stopped")
    }

    /**
     * Creates the web view once and loads the URL. It switches the region to WEB only if loading
     * succeeds within 10 s, and then shows it for durationMs. On failure it returns at once, and
     * the previous content stays on screen.
     */
    override suspend fun playWeb(url: String, durationMs: Long) {
        Timber.d("playWeb started")

        withContext(Dispatchers.Main) {
            Timber.d("playWeb switched to main")
            var localWebContent = webContent
            if (localWebContent == null)
            {
                Timber.d("webContent is null, recreating...")
                localWebContent = GLWebView(viewLayout.context, null)
                // Index 0 puts the web view beneath the other children of viewLayout.
                viewLayout.addView(localWebContent, 0)
                webContent = localWebContent
            }

            if (orientation.isPortrait()) {
                localWebContent.updateLayout(rootlayout.height, rootlayout.width)
            } else {
                localWebContent.updateLayout(rootlayout.width, rootlayout.height)
            }

            Timber.d("url loading: $url")
            localWebContent.loadUrl(url)
        }

        // Start of the wait. The loop ends once 10 s have passed since this moment.
        val timeoutTime = System.currentTimeMillis()
        val timeout = 10_000L
        Timber.d("await url loading... (timestamp=$timeoutTime)")
        delay(100L)
        var localLoadStatus: GLWebView.LoadStatus?
        var timedOut: Boolean
        // Polls every 100 ms, storing the last status seen. For example, if the status turns
        // SUCCESS at 2.3 s, the loop exits on the next poll. If it is still LOADING at 10 s,
        // timedOut becomes true and the else branch logs both.
        while (
            webContent?.loadStatus?.get().also {
                localLoadStatus = it
            }
                .let { loadStatus ->
                    timedOut = System.currentTimeMillis() - timeoutTime >= timeout
                    !timedOut &&
                            (webContent == null || loadStatus == GLWebView.LoadStatus.LOADING)
                }
        ) {
            delay(100L)
        }

        // Any status other than SUCCESS, including a null one, counts as failure.
        if (localLoadStatus == GLWebView.LoadStatus.SUCCESS) {
            Timber.d("url loaded: (timestamp=$timeoutTime) $url")

            withContext(Dispatchers.Main) {
                synchronized(objectSync) {
                    surfaceMode(RegionRender.Mode.WEB)
                    releaseVideoContent()
                }
            }

            Timber.d("await web widget ending...")
            delay(durationMs)

            Timber.d("playWeb ended")
        } else {
            Timber.d(
                "url not loaded (timestamp=$timeoutTime) cause load status($localLoadStatus) or timed out($timedOut)"
            )
            Timber.d("playWeb ended")
        }
    }

    /**
     * On a real change of mode, releases the current Surface and makes a new one on the same
     * SurfaceTexture, so the new content source gets its own Surface. Setting the mode it already
     * has does nothing.
     */
    private fun surfaceMode(mode: RegionRender.Mode) {
        synchronized(objectSync) {
            surfaceContent?.apply {
                if (this@RegionRenderImpl.mode != mode) {
                    release()
                    surfaceContent = Surface(surfaceContentTexture)
                    this@RegionRenderImpl.mode = mode
                }
            }
        }
    }

    /**
     * GL objects are freed only while the Surface still exists, so a second call skips them. The
     * buffers are then dropped under the lock.
     */
    override fun release() {
        synchronized(objectSync) {
            surfaceContent?.run {
                regionContentProgram.release()
                surfaceContentTexture.release()
                release()
            }
            surfaceContent = null
            bufferCanvas = null
            bufferBitmap?.recycle()
            bufferBitmap = null
        }
        // The player and the web view belong to the main thread.
        Handler(Looper.getMainLooper()).post {
            releaseVideoContent()
            webContent?.let { viewLayout.removeView(it); it.destroy() }
            webContent = null
        }
    }

    /**
     * Copies content into the Surface for the image and web modes, then draws the sprite and
     * latches the newest frame. The sprite is drawn before updateTexImage, so it shows the frame
     * latched by the previous call.
     */
    override fun draw() {
        synchronized(objectSync) {
            when (mode) {
                RegionRender.Mode.IMAGE -> {
                    try {
                        surfaceContent?.let {
                            if (it.isValid) {
                                // Failures in copying are logged and swallowed, so the sprite
                                // still draws.
                                it.drawBitmap(bufferBitmap!!)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Timber.e(e, "tryCatch")
                    }
                }
                RegionRender.Mode.WEB -> {
                    try {
                        val bitmapFromWeb = webContent?.captureWebView()
                        surfaceContent?.apply {
                            if (isValid && bitmapFromWeb != null) {
                                // The capture is drawn unscaled at the origin, so any part beyond
                                // the buffer is cut off. It is recycled right after being copied.
                                bufferCanvas?.drawBitmap(bitmapFromWeb, 0F, 0F, null)
                                bitmapFromWeb.recycle()
                                this.drawBitmap(bufferBitmap!!)
                            }
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                        Timber.e(e, "tryCatch")
                    }
                }
                else -> {}

            }

            regionContentSprite.draw(regionContentProgram, matrixE)
            surfaceContentTexture.updateTexImage()
        }
    }

    /**
     * Callers run this on the main thread, where the player is built.
     */
    private fun releaseVideoContent() {
        videoContent?.apply {
            if (isPlaying) {
                stop()
            }
            release()
            videoContent = null
        }
    }
}

/**
 * Maps the orientation to a sprite rotation in degrees: LANDSCAPE gives 180, PORTRAIT 270,
 * PORTRAIT_FLIPPED 90 and LANDSCAPE_FLIPPED 0. Null or any other value also gives 180.
 */
private fun String?.rotateAngle(): Float{
    return when(this) {
        "LANDSCAPE" -> {
            360f - 180f
        }
        "PORTRAIT" -> {
            270f
        }
        "PORTRAIT_FLIPPED" -> {
            90f
        }
        "LANDSCAPE_FLIPPED" -> {
            0f
        }
        else -> {
            180f
        }
    }
}

internal fun String?.isPortrait() = this == "PORTRAIT" ||
        this == "PORTRAIT_FLIPPED"

/**
 * Scales a full-screen rectangle to the region's normalized size, moves it to the region's
 * normalized origin, rotates it for the orientation and binds the given texture.
 */
internal fun createRegionSprite(orientation: String?, region: Region, rootlayout: RootLayout, regionTexture: Int): Sprite2d{
    val regionSprite = Sprite2d(ScaledDrawable2d(Drawable2d.Prefab.FULL_RECTANGLE))
    // Portrait orientations swap width and height and mirror the scale
    val x = if(orientation.isPortrait()) -normHeight(region, rootlayout) else normWidth(region, rootlayout)
    val y = if(orientation.isPortrait()) -normWidth(region, rootlayout) else normHeight(region, rootlayout)
    regionSprite.setScale(x, y)
    regionSprite.setPosition(
        normLeft(region, rootlayout),
        normTop(region, rootlayout)
    )
    val rotate = orientation.rotateAngle()
    regionSprite.setRotation(rotate)

    regionSprite.setTexture(regionTexture)
    return regionSprite
}


/**
 * Plays streamUrl and suspends until playback ends (SUCCESS), an error occurs (ERROR) or the first
 * buffering phase lasts 10 s (TIMEOUT). All three paths run on the main thread, and the isResumed
 * flag makes sure the continuation is resumed only once.
 */
private suspend fun ExoPlayer.playVideo(streamUrl: Uri): VideoPlaybackResult = withContext(Dispatchers.Main.immediate) {
    var playbackListener: Player.Listener? = null
    val result = suspendCancellableCoroutine<VideoPlaybackResult> { continuation ->
        Timber.d("playVideo start playing url $streamUrl")
        this@playVideo.setMediaItem(MediaItem.fromUri(streamUrl))
        var isResumed = false
        // Lazy, so the 10 s only start counting at the first STATE_BUFFERING. Once READY has
        // cancelled the job, a later start has no effect, so rebuffering after that is not timed.
        val timeoutJob = launch(start = CoroutineStart.LAZY){
            // Give up if buffering takes longer than 10 seconds
            delay(10_000L)
            if(!isResumed){
                isResumed = true
                continuation.resume(VideoPlaybackResult.TIMEOUT)
            }
        }

        val listener = object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // Groups error codes into a coarse type that is used only in the log message.
                val errorType = when (error.errorCode) {
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
                    PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
                    PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND -> "NETWORK_ERROR"

                    PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
                    PlaybackException.ERROR_CODE_DECODING_FAILED,
                    PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
                    PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> "DECODER_ERROR"

                    else -> "UNKNOWN_ERROR"
                }

                // Prefer the message of the underlying cause
                val causeMessage = error.cause?.message ?: error.message

                // Build a more informative error message
                val errorMessage = buildString {
                    append("playVideo_error: ")
                    append("error_type=$errorType, ")
                    append("error_code=${error.errorCode}, ")
                    // The URL and the cause message are cut to 200 characters each to keep log
                    // lines bounded.
                    append("url=${streamUrl.toString().take(200)}, ")
                    if (causeMessage != null) {
                        append("error_message=${causeMessage.take(200)}, ")
                    }
                }

                Timber.e(error, errorMessage)

                if(!isResumed){
                    isResumed = true
                    timeoutJob.cancel()
                    continuation.resume(VideoPlaybackResult.ERROR)
                }
            }
            override fun onPlaybackStateChanged(state: Int) {
                Timber.d("PlaybackState $state")
                when(state){
                    Player.STATE_BUFFERING -> {
                        //start the timeout while buffering
                        timeoutJob.start()
                    }
                    Player.STATE_READY -> {
                        //playback is running, no timeout needed anymore
                        timeoutJob.cancel()
                    }
                    Player.STATE_ENDED -> {
                        if(!isResumed){
                            isResumed = true
                            timeoutJob.cancel()
                            continuation.resume(VideoPlaybackResult.SUCCESS)
                        }
                    }
                }
            }
        }

        playbackListener = listener
        this@playVideo.addListener(listener)
        this@playVideo.prepare()
        this@playVideo.play()

        // On cancellation the player is stopped and this listener is removed, posting to the main
        // thread if the call comes from elsewhere.
        continuation.invokeOnCancellation {
            // The player must be accessed on the main thread
            val handler = Handler(Looper.getMainLooper())
            val myLooper = Looper.myLooper()
            if(myLooper == Looper.getMainLooper()) {
                this@playVideo.stop()
                this@playVideo.removeListener(listener)
            } else {
                handler.post {
                    this@playVideo.stop()
                    this@playVideo.removeListener(listener)
                }
            }
        }
    }
    // After a normal resume, the listener is detached so it does not outlive this call.
    playbackListener?.let {
        this@playVideo.removeListener(it)
    }
    result
}

/**
 * Locks the whole Surface and stretches the bitmap over its clip bounds before posting. For
 * example, a 1080x1920 bitmap posted to a 1920x1080 buffer is squeezed to fit.
 */
internal fun Surface.drawBitmap(bitmap: Bitmap){
    val canvas = lockCanvas(null)
    val rec = Rect()
    canvas.getClipBounds(rec)
    canvas.drawBitmap(bitmap, null, rec, null)
    unlockCanvasAndPost(canvas)
}
