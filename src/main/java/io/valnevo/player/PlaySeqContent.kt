/*
 * Plays a sequence element: one coroutine runs its children in order for the repeat count, and
 * another watches the shared state flow for any of the element's end ids and cancels playback.
 * When playback finishes, the element's id is published to the same flow, where other sequences'
 * end watchers can match it.
 */
package io.valnevo.player

import io.valnevo.model.Seq
import io.valnevo.player.view.LayoutImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

internal suspend fun CoroutineScope.playSeqContent(sequenceElement: Seq, activity: KioskActivity, rootLayout: LayoutImpl, mutableState: MutableStateFlow<String>) {
    Timber.d("Sec Start: $sequenceElement")
    val sequencePlayJob = launch {
        // -1 repeats until the job is cancelled
        val repeatCount =  when(val count = sequenceElement.repeatCount) {
            // A missing repeatCount plays once, and a value of "0" skips the loop and publishes
            // the id straight away.
            null -> 1
            "indefinite" -> -1
            else -> count.toInt()
        }
        var remaining = repeatCount
        while (remaining != 0 && isActive) {
            Timber.d("Sec Start remaining=$remaining: $sequenceElement")
            sequenceElement.elements?.forEach { el ->
                activity.processPlaylist(el, rootLayout, mutableState)
            }
            Timber.d("Sec End remaining=$remaining: $sequenceElement")

            if (remaining != -1) --remaining
        }

        sequenceElement.id?.also { id ->
            Timber.d("Successful send mutableState $sequenceElement $id}")
            mutableState.value = id
        }
    }

    // Stop playback as soon as a state contained in `end` is published
    val sequenceEndJob = sequenceElement.end?.let { end ->
        launch {
            // first also checks the flow's current value, so an end id that is already published
            // cancels playback at once.
            val activeId = mutableState.first {
                end.contains(it)
            }
            Timber.d("Successful mutableState $sequenceElement $activeId")
            sequencePlayJob.cancel()
        }
    }

    sequencePlayJob.join()
    // Without this, the watcher would stay suspended and keep the enclosing scope from completing.
    sequenceEndJob?.cancel()
    Timber.d("Sec End: $sequenceElement")
}
