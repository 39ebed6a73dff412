/*
 * Creates a NetworkManager from the application and client identifiers by delegating to
 * NetworkModule.provideNetworkManager. The component wraps this factory in DoubleCheck, so the
 * module method runs once per component and KioskActivity and KioskService share the result.
 */
package io.valnevo.player.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import io.valnevo.model.ClientIdentifiers;
import io.valnevo.network.NetworkManager;
import io.valnevo.player.PhygitalPlayerApplication;

public final class NetworkModule_ProvideNetworkManagerFactory implements Factory<NetworkManager> {
  private final NetworkModule module;

  private final Provider<PhygitalPlayerApplication> appProvider;

  private final Provider<ClientIdentifiers> clientIdentifiersProvider;

  public NetworkModule_ProvideNetworkManagerFactory(NetworkModule module,
      Provider<PhygitalPlayerApplication> appProvider,
      Provider<ClientIdentifiers> clientIdentifiersProvider) {
    this.module = module;
    this.appProvider = appProvider;
    this.clientIdentifiersProvider = clientIdentifiersProvider;
  }

  @Override
  public NetworkManager get() {
    // Fetching client identifiers here triggers, on first use, creation of the shared preferences
    // they are read from.
    return provideNetworkManager(module, appProvider.get(), clientIdentifiersProvider.get());
  }

  public static NetworkModule_ProvideNetworkManagerFactory create(NetworkModule module,
      Provider<PhygitalPlayerApplication> appProvider,
      Provider<ClientIdentifiers> clientIdentifiersProvider) {
    return new NetworkModule_ProvideNetworkManagerFactory(module, appProvider, clientIdentifiersProvider);
  }

  public static NetworkManager provideNetworkManager(NetworkModule instance,
      PhygitalPlayerApplication app, ClientIdentifiers clientIdentifiers) {
    // A null from the module method becomes a NullPointerException here instead of a null
    // NetworkManager reaching the injected classes.
    return Preconditions.checkNotNullFromProvides(instance.provideNetworkManager(app, clientIdentifiers));
  }
}
