package io.valnevo.utils.coroutines.flow

import kotlin.time.Duration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Emits once at the end of each [period], on [dispatcher], until the collector stops.
 */
fun timerFlow(period: Duration, dispatcher: CoroutineDispatcher = Dispatchers.Default): Flow<Unit> = flow {
    while (true) {
        delay(period)
        emit(Unit)
    }
}.flowOn(dispatcher)
