/*
 * Plays a parallel element by passing it, with the same layout and restart signal, straight to
 * processPlaylist.
 */
package io.valnevo.player

import io.valnevo.model.IElement
import io.valnevo.player.view.LayoutImpl
import kotlinx.coroutines.flow.MutableStateFlow

internal suspend fun KioskActivity.processParallelElement(
    elements: IElement,
    layoutImpl: LayoutImpl,
    restartSignal: MutableStateFlow<String>
) {
    this.processPlaylist(elements, layoutImpl, restartSignal)
}
