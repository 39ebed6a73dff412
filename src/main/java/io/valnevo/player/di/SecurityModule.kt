/*
 * Binds Signature as a component-wide singleton, built from the application the first time
 * anything requests it.
 */
package io.valnevo.player.di

import dagger.Module
import dagger.Provides
import io.valnevo.player.PhygitalPlayerApplication
import io.valnevo.utils.signature.Signature
import javax.inject.Singleton

@Module
class SecurityModule {
    @Provides
    @Singleton
    fun securityProvides(app: PhygitalPlayerApplication): Signature = Signature(app)
}
