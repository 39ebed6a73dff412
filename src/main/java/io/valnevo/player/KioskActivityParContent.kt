/*
 * Launches one child coroutine per element of a parallel group and suspends until every one of
 * them has finished.
 */
package io.valnevo.player

import io.valnevo.model.IElement
import io.valnevo.player.view.LayoutImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.parContentJobs(
    elements: List<IElement>,
    activity: KioskActivity,
    layout: LayoutImpl,
    flow: MutableStateFlow<String>
) {
    // All jobs share the same layout and flow, and joinAll returns only after each finishes; an
    // empty list returns at once.
    elements.map { element ->
        launch { activity.processParallelElement(element, layout, flow) }
    }.joinAll()
}
