/*
 * Launches playback of one video element in a child coroutine of the receiving scope, then hands
 * that Job and the element to the sync network manager.
 */
package io.valnevo.player

import io.valnevo.model.Video
import io.valnevo.player.view.LayoutImpl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import timber.log.Timber

internal suspend fun CoroutineScope.playVideoJobs(hashCode: Int, activity: KioskActivity, videoElement: Video, layout: LayoutImpl) {
    // launch returns at once, so the Job is registered while playback is still running.
    val videoContentJob: Job = launch { videoContentJob(activity, videoElement, hashCode, layout) }
    videoContentJob.invokeOnCompletion { reason ->
        Timber.d("TEST VideoContent completed: $hashCode reason($reason)")
    }
    Timber.d("VideoContent addHandleJobSync: $hashCode")
    activity.syncNetworkManager.addHandleJobSync(videoElement, videoContentJob)
}
