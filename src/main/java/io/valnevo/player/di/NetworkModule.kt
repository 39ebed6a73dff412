/*
 * Provides the app's HTTP client wrapper and NetworkManager as singletons, each built from the
 * application and the ClientIdentifiers that PreferencesModule supplies.
 */
package io.valnevo.player.di

import dagger.Module
import dagger.Provides
import io.valnevo.model.ClientIdentifiers
import io.valnevo.network.HttpClientWrapper
import io.valnevo.network.NetworkManager
import io.valnevo.network.createHttpClient
import io.valnevo.player.PhygitalPlayerApplication
import javax.inject.Singleton

@Module
class NetworkModule {
    @Provides
    @Singleton
    fun provideHttpClientWrapper(
        app : PhygitalPlayerApplication,
        clientIdentifiers: ClientIdentifiers
    ): HttpClientWrapper = createHttpClient(app, clientIdentifiers, "https://api.signage.example/", "https://api.signage-online.example/,https://api.signage-backup.example/")

    /**
     * NetworkManager gets its own client from a separate createHttpClient call with the same
     * arguments, rather than the singleton HttpClientWrapper above.
     */
    @Provides
    @Singleton
    fun provideNetworkManager(
        app : PhygitalPlayerApplication,
        clientIdentifiers: ClientIdentifiers
    ) = NetworkManager(app, createHttpClient(app, clientIdentifiers, "https://api.signage.example/", "https://api.signage-online.example/,https://api.signage-backup.example/"), "https://api.signage.example/")

}
