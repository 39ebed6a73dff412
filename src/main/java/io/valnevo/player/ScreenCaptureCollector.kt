package io.valnevo.player

import android.graphics.Bitmap
import android.os.HandlerThread
import android.view.PixelCopy
import io.valnevo.utils.coroutines.flow.timerFlow
import java.io.ByteArrayOutputStream
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/**
 * Captures the player surface on each signal and sends it as a JPEG screenshot.
 */
private class ScreenCaptureCollector(
    private val kioskActivity: KioskActivity
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        val surfaceView = kioskActivity.playlistRenderer.surfaceView
        // No screenshot is sent when the capture returns null.
        val bitmap = kioskActivity.captureSurfaceView(surfaceView) ?: return
        val baos = ByteArrayOutputStream()
        // JPEG quality 40 on the 0–100 scale trades detail for a smaller upload.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 40, baos)

        kioskActivity.nm.sendScreen(baos.toByteArray())
    }
}

/**
 * Sends a screenshot of the player surface every "screenshot" seconds that the current SMIL's meta
 * gives; a new SMIL replaces the running [screenshotJob], and one without the meta stops it.
 */
internal suspend fun takeScreenshot(kioskActivity: KioskActivity, screenshotJob: Job?) {
    coroutineScope {
        var job = screenshotJob
        kioskActivity.smilProvider.currentSmil.filterNotNull().collect { smil ->
            job?.cancel()
            val seconds = smil.header.metas.firstNotNullOfOrNull { it.screenshot } ?: 0
            job = if (seconds > 0) launch {
                timerFlow(seconds.toDuration(DurationUnit.SECONDS)).collect(ScreenCaptureCollector(kioskActivity))
            } else null
        }
    }
}

/**
 * Resumes with the captured bitmap when PixelCopy succeeds, with null otherwise, and ends the
 * thread that delivered the result.
 */
internal fun captureListener(
    continuation: Continuation<Bitmap?>,
    kioskActivity: KioskActivity,
    handlerThread: HandlerThread
) = PixelCopy.OnPixelCopyFinishedListener { result ->
    handlerThread.quitSafely()
    continuation.resume(if (result == PixelCopy.SUCCESS) kioskActivity.captureSurfaceBitmap else null)
}
