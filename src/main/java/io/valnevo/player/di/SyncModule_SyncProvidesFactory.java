/*
 * Supplies the SyncNetworkManager that only KioskActivity receives, built by
 * SyncModule.syncProvides from the application. The component caches the result, so repeated
 * activity injections within one component get the same manager.
 */
package io.valnevo.player.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import io.valnevo.network.SyncNetworkManager;
import io.valnevo.player.PhygitalPlayerApplication;

public final class SyncModule_SyncProvidesFactory implements Factory<SyncNetworkManager> {
  private final SyncModule module;

  private final Provider<PhygitalPlayerApplication> appProvider;

  public SyncModule_SyncProvidesFactory(SyncModule module,
      Provider<PhygitalPlayerApplication> appProvider) {
    this.module = module;
    this.appProvider = appProvider;
  }

  @Override
  public SyncNetworkManager get() {
    return syncProvides(module, appProvider.get());
  }

  public static SyncModule_SyncProvidesFactory create(SyncModule module,
      Provider<PhygitalPlayerApplication> appProvider) {
    return new SyncModule_SyncProvidesFactory(module, appProvider);
  }

  public static SyncNetworkManager syncProvides(SyncModule instance,
      PhygitalPlayerApplication app) {
    // Throws NullPointerException if syncProvides returns null, so this path never sets the
    // injected field to null.
    return Preconditions.checkNotNullFromProvides(instance.syncProvides(app));
  }
}
