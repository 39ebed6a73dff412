package io.valnevo.player

import android.app.Application
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import io.valnevo.model.ClientIdentifiers
import io.valnevo.smilplayer.BuildConfig

/**
 * Analytics set-up: activation with the build's key, then the device's id as the profile.
 */
object YMetricaWrapper {
    fun initAnalyticsTools(app: Application) {
        YandexMetrica.activate(app, YandexMetricaConfig.newConfigBuilder(BuildConfig.METRICS_KEY).build())
    }

    fun initProfileID(clientIdentifiers: ClientIdentifiers) {
        YandexMetrica.setUserProfileID(clientIdentifiers.identification)
    }
}
