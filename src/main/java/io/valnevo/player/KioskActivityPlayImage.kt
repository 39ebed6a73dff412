/*
 * Launches image playback as a child coroutine and hands that job to the sync network manager,
 * logging the job's completion.
 */
package io.valnevo.player

import io.valnevo.model.Image
import io.valnevo.player.view.LayoutImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

internal suspend fun CoroutineScope.playImageHandler(
    hashCode: Int,
    activity: KioskActivity,
    imageElement: Image,
    layout: LayoutImpl
) {
    val job = launch {
        playImageJob(activity, imageElement, hashCode, layout)
    }
    // The reason is null on normal completion, and otherwise the cancellation cause or failure.
    job.invokeOnCompletion { reason ->
        Timber.d("ImageContent completed: $hashCode reason($reason)")
    }
    Timber.d("ImageContent addHandleJobSync: $hashCode")
    // The job is registered right after launch, so it may already be running.
    activity.syncNetworkManager.addHandleJobSync(imageElement, job)
}
