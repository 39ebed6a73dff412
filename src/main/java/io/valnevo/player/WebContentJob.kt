/*
 * Shows one web element in its layout region for its duration. It delays the sync timer, reports
 * an analytics event, resolves the region renderer and page URL, then logs the source and hands
 * both to the renderer. Cancellation and renderer-freeze exceptions propagate, while other errors
 * are logged and swallowed.
 */
package io.valnevo.player

import com.yandex.metrica.YandexMetrica

import io.valnevo.model.Web
import io.valnevo.network.PlaybackLog
import io.valnevo.player.view.LayoutImpl

import java.util.concurrent.CancellationException

import timber.log.Timber

internal suspend fun webContentJob(activity: KioskActivity, webElement: Web, hashCode: Int, layout: LayoutImpl) {
    activity.syncNetworkManager.delayNetworkSyncTimer(webElement)
    Timber.d("WebContent start: $hashCode")
    YandexMetrica.reportEvent("playWeb", mapOf("start" to "", "url" to webElement.src))
    Timber.d("WebContent metrica reported: $hashCode")
    try {
        val render = layout.getRegionRenderer(webElement.region)
        Timber.d("WebContent region received")

        val webUrl = activity.nm.getWebWGT(webElement.src!!)
        Timber.d("WebContent webUrl received")

        PlaybackLog.addEntry(webElement.src!!)
        Timber.d("WebContent log entry added")

        // 1000L makes the product Long, so 15 seconds becomes 15000 milliseconds.
        render.playWeb(webUrl, webElement.durationSec() * 1000L)
    } catch (cancellationException: CancellationException) {
        Timber.d(cancellationException, "WebContent cancelled: $hashCode")
        throw cancellationException
    } catch (restartOnRendererFreezeException: RestartOnRendererFreezeException) {
        Timber.d(restartOnRendererFreezeException, "WebContent catch $hashCode")
        throw restartOnRendererFreezeException
    } catch (error: Throwable) {
        Timber.d(error, "WebContent catch $hashCode")
    } finally {
        Timber.d("WebContent finally $hashCode")
    }
    Timber.d("WebContent end: $hashCode")
}
