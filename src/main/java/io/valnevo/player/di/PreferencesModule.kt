/*
 * Provides the private "SETTING" preferences, the device's ClientIdentifiers and a SmilProvider as
 * singletons. The identifiers combine IDs stored in those preferences with the build version and
 * the device fields from Build.
 */
package io.valnevo.player.di

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.core.content.edit
import dagger.Module
import dagger.Provides
import io.valnevo.model.ClientIdentifiers
import io.valnevo.player.PhygitalPlayerApplication
import io.valnevo.player.SmilProvider
import io.valnevo.smilplayer.BuildConfig
import java.util.UUID
import javax.inject.Singleton

@Module
class PreferencesModule {
    @Singleton
    @Provides
    fun sharedPreferences(app : PhygitalPlayerApplication): SharedPreferences {
        return app.getSharedPreferences("SETTING", Context.MODE_PRIVATE)
    }

    @Singleton
    @Provides
    fun clientIdentifiersProvides(sharedPreferences: SharedPreferences): ClientIdentifiers {
        // A fresh random UUID is created on every call but used only as the fallback when no
        // identification is stored, and the check below saves it so later launches read back the
        // same ID.
        val idKey = sharedPreferences.getString("identification", UUID.randomUUID().toString())!!
        if (!sharedPreferences.all.containsKey("identification")) {
            sharedPreferences.edit {
                putString ("identification", idKey)
            }
        }

        // clid follows the same read-or-store-default pattern, so the key exists after the first
        // call.
        val clid = sharedPreferences.getString("clid", "00000000-0000-0000-0000-000000000000")!!
        if (!sharedPreferences.all.containsKey("clid")) {
            sharedPreferences.edit {
                putString ("clid", clid)
            }
        }

        // The version comes from the build configuration.
        return ClientIdentifiers(
            identification = idKey,
            versionName = BuildConfig.VERSION_NAME,
            versionCode = BuildConfig.VERSION_CODE.toString(),
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            osVersion = Build.VERSION.RELEASE,
            clid = clid,
        )
    }

    /**
     * Singleton scope means every injection point in this component shares this one SmilProvider.
     */
    @Singleton
    @Provides
    fun smilProviders(): SmilProvider {
        return SmilProvider()
    }


}
