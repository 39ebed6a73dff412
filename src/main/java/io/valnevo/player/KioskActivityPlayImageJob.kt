/*
 * Plays one image element by postponing the network sync timer, reporting a start event, resolving
 * the local file and showing it on the element's region for its duration. Cancellation and
 * renderer-freeze exceptions go back to the caller, while other failures are only logged and still
 * reach the end log.
 */
package io.valnevo.player

import androidx.core.net.toFile
import com.yandex.metrica.YandexMetrica
import io.valnevo.model.Image
import io.valnevo.network.PlaybackLog
import io.valnevo.player.view.LayoutImpl
import java.util.concurrent.CancellationException
import timber.log.Timber

internal suspend fun playImageJob(
    activity: KioskActivity,
    imageElement: Image,
    hashCode: Int,
    layout: LayoutImpl
) {
    activity.syncNetworkManager.delayNetworkSyncTimer(imageElement)
    Timber.d("ImageContent start: $hashCode")
    YandexMetrica.reportEvent(
        "playImage",
        mapOf(
            "start" to "",
            "url" to imageElement.src
        )
    )
    try {
        // Without a local file there is nothing to show; leave without the "end" log
        val file = activity.nm.getContentUri(imageElement)?.toFile() ?: return
        layout.getRegionRenderer(imageElement.region).run {
            // A null src throws here and is caught below as a generic failure, so the image is not
            // shown.
            PlaybackLog.addEntry(imageElement.src!!)
            // durationSec() is in seconds, so a value of 5 gives 5000 ms.
            playImage(file, imageElement.durationSec() * 1000L)
        }
    } catch (e: CancellationException) {
        Timber.d(e, "ImageContent cancelled: $hashCode")
        // Rethrowing keeps coroutine cancellation working.
        throw e
    } catch (e: RestartOnRendererFreezeException) {
        Timber.d(e, "ImageContent catch $hashCode")
        throw e
    } catch (t: Throwable) {
        Timber.d(t, "ImageContent catch: $hashCode")
    } finally {
        Timber.d("ImageContent finally: $hashCode")
    }
    Timber.d("ImageContent end: $hashCode")
}
