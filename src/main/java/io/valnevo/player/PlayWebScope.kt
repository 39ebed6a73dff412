/*
 * Launches display of one web element in a child coroutine of the receiving scope, then hands that
 * Job and the element to the sync network manager.
 */
package io.valnevo.player

import io.valnevo.model.Web
import io.valnevo.player.view.LayoutImpl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import timber.log.Timber

internal suspend fun CoroutineScope.playWebJobs(hashCode: Int, activity: KioskActivity, webElement: Web, layout: LayoutImpl) {
    val webContentJob: Job = launch { webContentJob(activity, webElement, hashCode, layout) }
    // The reason is null on normal completion, otherwise the cancelling or failing cause.
    webContentJob.invokeOnCompletion { reason ->
        Timber.d("WebContent completed: $hashCode reason($reason)")
    }
    Timber.d("WebContent addHandleJobSync: $hashCode")
    activity.syncNetworkManager.addHandleJobSync(webElement, webContentJob)
}
