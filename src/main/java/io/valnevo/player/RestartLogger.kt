/*
 * Writes a Timber debug line for each Unit restart signal it collects, keeping no state.
 */
package io.valnevo.player

import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

/**
 * Logs each content restart signal.
 */
private object RestartLogger : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        Timber.d("Restart Successful Content Restart $value")
    }
}
