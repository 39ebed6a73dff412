/*
 * Contract for one region's renderer: surface setup, drawing, suspending web, image or video
 * playback, then release.
 */
package io.valnevo.player

import android.net.Uri
import java.io.File

interface RegionRender {

    enum class Mode {
        INIT,
        VIDEO,
        IMAGE,
        WEB,
    }

    fun surfaceCreated()

    fun draw()

    suspend fun playWeb(url: String, durationMs: Long = 0L)

    suspend fun playImage(imageFile: File, durationMs: Long = 0L)

    suspend fun playVideo(videoUri: Uri)

    fun release()
}
