package io.valnevo.player

import io.valnevo.model.Meta
import io.valnevo.model.Smil
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the SMIL being played; the player and the service follow currentSmil.
 */
class SmilProvider {
    private val smil = MutableStateFlow<Smil?>(null)

    val currentSmil: StateFlow<Smil?> = smil.asStateFlow()

    fun setSmil(smil: Smil?) {
        this.smil.value = smil
    }
}

/**
 * The first meta's restart, else the KioskActivity.SLEEP_TIME default of 15.
 */
fun List<Meta>.getRestart(): Int = firstOrNull()?.restart ?: 15
