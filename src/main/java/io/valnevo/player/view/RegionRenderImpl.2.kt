package io.valnevo.player.view

import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Surface
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import io.valnevo.model.Region
import io.valnevo.model.RootLayout
import io.valnevo.player.view.extensions.normTop
import io.valnevo.player.view.extensions.normlHeight
import io.valnevo.player.view.extensions.normlLeft
import io.valnevo.player.view.extensions.normlWidth
import io.valnevo.render.ScaledDrawable2d
import io.valnevo.render.gles.Drawable2d
import io.valnevo.render.gles.Sprite2d
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * LANDSCAPE works out to 180, the same angle as null or any unknown value. Only LANDSCAPE_FLIPPED
 * gives 0.
 */
private fun String?.rotateAngel(): Float{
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

/**
 * Null and any other string count as landscape.
 */
internal fun String?.isPortait() = this == "PORTRAIT" ||
        this == "PORTRAIT_FLIPPED"

internal fun createRegionSprite(orientation: String?, region: Region, rootlayout: RootLayout, regionTexture: Int): Sprite2d{
    val regionSprite = Sprite2d(ScaledDrawable2d(Drawable2d.Prefab.FULL_RECTANGLE))
    // Portrait orientations swap width and height and mirror the scale
    val x = if(orientation.isPortait()) -normlHeight(region, rootlayout) else normlWidth(region, rootlayout)
    val y = if(orientation.isPortait()) -normlWidth(region, rootlayout) else normlHeight(region, rootlayout)
    // Example: a region normalised to width 0.5 and height 0.25 scales by (0.5, 0.25) in landscape
    // and by (-0.25, -0.5) in portrait.
    regionSprite.setScale(x, y)
    regionSprite.setPosition(
        normlLeft(region, rootlayout),
        normTop(region, rootlayout)
    )
    val rotate = orientation.rotateAngel()
    regionSprite.setRotation(rotate)

    regionSprite.setTexture(regionTexture)
    return regionSprite
}


/**
 * Runs on the main thread, so player calls and the timeout share one thread. It suspends until
 * playback ends, fails or times out, and cancelling it stops the player.
 */
private suspend fun ExoPlayer.playVideo(streamUrl: Uri): VideoPlaybackResult = withContext(Dispatchers.Main.immediate) {
    var playbackListener: Player.Listener? = null
    val result = suspendCancellableCoroutine<VideoPlaybackResult> { continuation ->
        Timber.d("playVideo start playing url $streamUrl")
        this@playVideo.setMediaItem(MediaItem.fromUri(streamUrl))
        // Guards the single resume. Error, end and timeout can each fire, and resuming a
        // continuation twice throws.
        var isResumed = false
        // Lazy so the 10-second limit counts from the first buffering, not from this call. A job
        // cancelled by READY stays cancelled, so later buffering has no limit.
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
                // File-not-found is counted with the network errors.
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
                    // Both the url and the cause are cut to 200 characters to keep the log line
                    // bounded.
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
                            continuation.isActive
                        }
                    }
                }
            }
        }

        // Kept outside the block so the listener can be removed after a normal resume.
        playbackListener = listener
        this@playVideo.addListener(listener)
        this@playVideo.prepare()
        this@playVideo.play()

        // Cancellation skips the removal below, so the player is stopped and detached here
        // instead.
        continuation.invokeOnCancellation {
            // The player must be accessed on the main thread
            val handler = Handler(Looper.getMainLooper())
            val myLooper = Looper.myLooper()
            // Cleans up inline when already on the main thread, otherwise posts the cleanup there.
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
    // Detaches after any resume so later state changes never reach the finished continuation.
    playbackListener?.let {
        this@playVideo.removeListener(it)
    }
    result
}

/**
 * Stretches the whole bitmap over the canvas clip bounds without keeping its aspect ratio.
 */
internal fun Surface.drawBitmap(bitmap: Bitmap){
    val canvas = lockCanvas(null)
    val rec = Rect()
    canvas.getClipBounds(rec)
    canvas.drawBitmap(bitmap, null, rec, null)
    // The frame only appears once the canvas is unlocked and posted.
    unlockCanvasAndPost(canvas)
}
