/*
 * Provides kiosk player helpers: a renderer lookup with a freeze timeout, a closure that detects
 * bursts of quick taps, and wiring for a settings panel. The panel's web layer choice is held in
 * memory and written to preferences only on confirm. The click counter and settings handler keep
 * their state in captured local variables, so each call makes an independent instance.
 */
@file:JvmName("KioskActivityKt")

package io.valnevo.player

import android.view.View
import android.widget.TextView
import io.valnevo.player.view.LayoutImpl
import io.valnevo.smilplayer.R
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Waits at most 1000 ms. A timeout is rethrown as RestartOnRendererFreezeException, and other
 * failures pass through unchanged.
 */
suspend fun LayoutImpl.getRegionRenderer(name: String?): RegionRender {
    try {
        return withTimeout(1000) {
            getRegionRender(name)
        }
    } catch (e: TimeoutCancellationException) {
        throw RestartOnRendererFreezeException(e)
    }
}

internal fun createClickCounter(clicks: UInt, nextClickInterval: Long = 500): () -> Boolean{
    var lastClickTime = 0L
    var clickCount = 0u
    return {
        val currentTime = System.currentTimeMillis()
        // A gap longer than nextClickInterval starts a new burst, and the first call also resets
        // because lastClickTime starts at 0. With clicks=3, taps at 0, 300 and 600 ms return
        // false, false, true.
        if ((currentTime - lastClickTime) > nextClickInterval) clickCount = 0u
        lastClickTime = currentTime
        clickCount++
        val res = clickCount >= clicks
        if (res) clickCount = 0u
        res
    }
}

fun createSettingsHandler(settingsRoot: View): (Boolean) -> Unit {
    val prefs = PlayerSettings.getPrefs(settingsRoot.context)
    val editor = prefs.edit()
    val newLayerView = settingsRoot.findViewById<View>(R.id.webLayerSetting)
    val newLayerSettingVal: TextView = settingsRoot.findViewById(R.id.webLayerSettingText)
    var newLayerValue = PlayerSettings.WebViewLayer.get(prefs)

    fun refreshView() {
        newLayerSettingVal.text = when (newLayerValue) {
            View.LAYER_TYPE_NONE -> "NONE"
            View.LAYER_TYPE_SOFTWARE -> "SOFTWARE"
            View.LAYER_TYPE_HARDWARE -> "HARDWARE"
            else -> "Не определено"
        }
    }

    refreshView()

    // Cycle through the three layer types
    newLayerView.setOnClickListener {
        // The layer constants run from 0 to 2, so HARDWARE (2) steps to 3 and wraps to NONE (0).
        ++newLayerValue
        newLayerValue = newLayerValue.mod(3)
        refreshView()
    }

    settingsRoot.findViewById<View>(R.id.confirm)
        .setOnClickListener {
            // Edits reach preferences only here.
            PlayerSettings.WebViewLayer.set(editor, newLayerValue)
            editor.apply()
            settingsRoot.visibility = View.GONE
        }

    return { isVisible ->
        settingsRoot.visibility = if (isVisible) View.VISIBLE else View.GONE
    }
}
