/*
 * Binds SyncNetworkManager as a component-wide singleton, built from the application the first
 * time it is requested.
 */
package io.valnevo.player.di

import dagger.Module
import dagger.Provides
import io.valnevo.network.SyncNetworkManager
import io.valnevo.player.PhygitalPlayerApplication
import javax.inject.Singleton

@Module
class SyncModule {
    @Provides
    @Singleton
    fun syncProvides(app: PhygitalPlayerApplication): SyncNetworkManager = SyncNetworkManager(app)
}
