/*
 * Plays one video element in its layout region: it delays the sync timer, reports an analytics
 * event, resolves a content URI, adds the source to the playback log and passes the URI to the
 * region's renderer. Cancellation and renderer-freeze exceptions propagate, while any other error
 * is logged and swallowed so the job completes normally.
 */
package io.valnevo.player

import com.yandex.metrica.YandexMetrica

import io.valnevo.model.Video
import io.valnevo.network.PlaybackLog
import io.valnevo.player.view.LayoutImpl

import java.util.concurrent.CancellationException

import timber.log.Timber

internal suspend fun videoContentJob(activity: KioskActivity, videoElement: Video, hashCode: Int, layout: LayoutImpl) {
    // These two calls sit before the try, so their failures are not caught below.
    activity.syncNetworkManager.delayNetworkSyncTimer(videoElement)
    Timber.d("VideoContent start: $hashCode")
    YandexMetrica.reportEvent("playVideo", mapOf("start" to "", "url" to videoElement.src))
    Timber.d("VideoContent metrica reported: $hashCode")
    try {
        // A null URI ends the job without playing; finally still logs, but the end log is skipped.
        val videoUri = activity.nm.getContentUri(videoElement) ?: return
        Timber.d("VideoContent videoUri received")

        val render = layout.getRegionRenderer(videoElement.region)
        Timber.d("VideoContent region received")

        PlaybackLog.addEntry(videoElement.src!!)
        Timber.d("VideoContent log entry added")
        render.playVideo(videoUri)
    } catch (cancellationException: CancellationException) {
        Timber.d(cancellationException, "VideoContent cancelled: $hashCode")
        throw cancellationException
    } catch (restartOnRendererFreezeException: RestartOnRendererFreezeException) {
        Timber.d(restartOnRendererFreezeException, "VideoContent catch $hashCode")
        throw restartOnRendererFreezeException
    } catch (error: Throwable) {
        Timber.d(error, "VideoContent catch: $hashCode")
    } finally {
        Timber.d("VideoContent finally: $hashCode")
    }
    Timber.d("VideoContent end: $hashCode")
}
