/*
 * Returns SharedPreferences built by PreferencesModule.sharedPreferences from the application
 * instance, which the component supplies through InstanceFactory. The component caches the result
 * and reuses it both for creating ClientIdentifiers and for KioskActivity.
 */
package io.valnevo.player.di;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import io.valnevo.player.PhygitalPlayerApplication;

public final class PreferencesModule_SharedPreferencesFactory implements Factory<SharedPreferences> {
  private final PreferencesModule module;

  private final Provider<PhygitalPlayerApplication> appProvider;

  public PreferencesModule_SharedPreferencesFactory(PreferencesModule module,
      Provider<PhygitalPlayerApplication> appProvider) {
    this.module = module;
    this.appProvider = appProvider;
  }

  @Override
  public SharedPreferences get() {
    // appProvider.get() returns the application bound on the builder, so no new object is made for
    // it.
    return sharedPreferences(module, appProvider.get());
  }

  public static PreferencesModule_SharedPreferencesFactory create(PreferencesModule module,
      Provider<PhygitalPlayerApplication> appProvider) {
    return new PreferencesModule_SharedPreferencesFactory(module, appProvider);
  }

  public static SharedPreferences sharedPreferences(PreferencesModule instance,
      PhygitalPlayerApplication app) {
    // A null result fails here with NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.sharedPreferences(app));
  }
}
