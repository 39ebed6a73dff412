/*
 * Declares the app-wide Dagger singleton graph built from the network, preferences, security and
 * sync modules. The application and a FileLog are bound at build time instead of being provided by
 * a module. Callers get a Builder from builder(), bind both instances, build it, and then call the
 * matching inject overload to fill @Inject fields, as KioskAutostartService does in onCreate.
 */
package io.valnevo.player.di

import dagger.BindsInstance
import dagger.Component
import io.valnevo.network.FileLog
import io.valnevo.player.KioskActivity
import io.valnevo.player.KioskService
import io.valnevo.player.PhygitalPlayerApplication
import io.valnevo.player.autostart.KioskAutostartService
import javax.inject.Singleton

@Singleton
@Component(
    modules = [
        NetworkModule::class,
        PreferencesModule::class,
        SecurityModule::class,
        SyncModule::class
    ]
)
interface ApplicationComponent {

    /**
     * builder to create ApplicationComponent instances
     */
    @Component.Builder
    interface Builder {
        /**
         * bind instance of PhygitalPlayerApplication as application
         */
        @BindsInstance
        fun bindApplication(application: PhygitalPlayerApplication): Builder

        @BindsInstance
        /**
         * bind instance of FileLog logger
         */
        fun bindFileLog(fileLog: FileLog): Builder

        /**
         * create ApplicationComponent instance
         */
        fun build(): ApplicationComponent


    }

    /**
     * Inject dependencies
     */
    fun inject(application: PhygitalPlayerApplication)
    fun inject(activity: KioskActivity)
    fun inject(service: KioskService)
    fun inject(service: KioskAutostartService)

    companion object {
        // DaggerApplicationComponent is generated by Dagger from this interface.
        fun builder(): Builder = DaggerApplicationComponent.builder()
    }
}
