/*
 * Plays each non-null SMIL that the activity's SmilProvider emits on the given content view group,
 * in one named coroutine whose uncaught errors are logged. For each SMIL it builds a LayoutImpl
 * from the header and gives it to the playlist renderer. It then updates the sync metadata, stores
 * the restart meta as SLEEP_TIME and plays the first body element. Failures are logged and the
 * flow is collected again.
 */
package io.valnevo.player

import android.view.ViewGroup
import io.valnevo.player.view.LayoutImpl
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.retry
import kotlinx.coroutines.launch
import timber.log.Timber

private fun CoroutineScope.launchGlobalSmilPlayer(
    kioskActivity: KioskActivity,
    contentLayout: ViewGroup,
    restartSignal: MutableStateFlow<String>
) = launch(CoroutineName("Global Smil Player") + CoroutineExceptionHandler { _, throwable -> Timber.e(throwable) }) {

    // mapLatest cancels the previous SMIL's playback as soon as a newer one arrives, so only one
    // playlist runs at a time.
    kioskActivity.smilProvider.currentSmil
        .filterNotNull()
        .mapLatest { smil ->
            coroutineScope {
                Timber.d("Player received new SMIL data")

                val layoutImpl =
                    LayoutImpl(contentLayout, smil.header)
                kioskActivity.playlistRenderer.setRootLayoutImpl(layoutImpl)

                Timber.d("Start new SMIL playback")
                // Passing this hands updateSyncMeta the per-SMIL coroutineScope, so anything it
                // launches there is cancelled along with that SMIL's playback.
                kioskActivity.syncNetworkManager.updateSyncMeta(
                    this, smil.header.metas, smil.header.layout.regions
                )
                kioskActivity.SLEEP_TIME = smil.header.metas.getRestart()
                // first() throws on an empty body; retry then logs the error and collects again.
                val root = smil.body.elements.first()
                kioskActivity.processPlaylist(root, layoutImpl, restartSignal)
            }
        }
        .retry { cause ->
            Timber.e(cause, "Global Smil Player coroutine error")
            // Always retry, the player must keep running
            true
        }
        .collect()
}.also { job ->
    job.invokeOnCompletion { cause: Throwable? ->
        Timber.d("Global Smil Player coroutine completed, cause=$cause")
    }
}

/**
 * Plays every SMIL that the activity's SmilProvider holds on [viewsContent], for as long as the
 * calling scope lives.
 */
internal fun CoroutineScope.loadContent(
    kioskActivity: KioskActivity,
    viewsContent: ViewGroup,
    barcodeStateFlow: MutableStateFlow<String>
) {
    launchGlobalSmilPlayer(kioskActivity, viewsContent, barcodeStateFlow)
}
