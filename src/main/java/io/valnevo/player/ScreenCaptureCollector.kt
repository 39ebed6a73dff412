package io.valnevo.player

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.FlowCollector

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
