/*
 * Produces ClientIdentifiers from SharedPreferences through
 * PreferencesModule.clientIdentifiersProvides. It sits in the middle of a chain: the application
 * yields the preferences, these identifiers then feed NetworkManager creation, and the component
 * caches each link with DoubleCheck.
 */
package io.valnevo.player.di;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import io.valnevo.model.ClientIdentifiers;

public final class PreferencesModule_ClientIdentifiersProvidesFactory implements Factory<ClientIdentifiers> {
  private final PreferencesModule module;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public PreferencesModule_ClientIdentifiersProvidesFactory(PreferencesModule module,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    this.module = module;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public ClientIdentifiers get() {
    // The preferences are fetched on every get(), but the cache wrapping this factory in the
    // component means it is asked only once.
    return clientIdentifiersProvides(module, sharedPreferencesProvider.get());
  }

  public static PreferencesModule_ClientIdentifiersProvidesFactory create(
      PreferencesModule module, Provider<SharedPreferences> sharedPreferencesProvider) {
    return new PreferencesModule_ClientIdentifiersProvidesFactory(module, sharedPreferencesProvider);
  }

  public static ClientIdentifiers clientIdentifiersProvides(PreferencesModule instance,
      SharedPreferences sharedPreferences) {
    // Throws NullPointerException if the module method returns null.
    return Preconditions.checkNotNullFromProvides(instance.clientIdentifiersProvides(sharedPreferences));
  }
}
