/*
 * Stand-in for the analytics service's client (com.yandex.android:mobmetricalib), which is outside
 * and unreachable here: the real library throws without a real key. It has only the members the
 * player calls, and each of them only logs what it was given.
 */
package com.yandex.metrica

import android.content.Context
import android.util.Log

class YandexMetricaConfig private constructor(val apiKey: String) {
    class Builder(private val apiKey: String) {
        fun build() = YandexMetricaConfig(apiKey)
    }

    companion object {
        @JvmStatic
        fun newConfigBuilder(apiKey: String) = Builder(apiKey)
    }
}

object YandexMetrica {
    private const val TAG = "YandexMetrica"

    @JvmStatic
    fun activate(context: Context, config: YandexMetricaConfig) {
        Log.i(TAG, "activate ${context.packageName}")
    }

    @JvmStatic
    fun setUserProfileID(profileID: String?) {
        Log.i(TAG, "setUserProfileID $profileID")
    }

    @JvmStatic
    fun reportEvent(eventName: String, attributes: Map<String, Any?>?) {
        Log.i(TAG, "reportEvent $eventName $attributes")
    }

    @JvmStatic
    fun reportError(message: String, error: Throwable?) {
        Log.i(TAG, "reportError $message $error")
    }
}
