/*
 * Supplies an HttpClientWrapper by pulling the application and client identifiers from their
 * providers and passing them to NetworkModule.provideHttpClientWrapper. get() does this on every
 * call, so any reuse of a wrapper depends on a caching provider around this factory or on the
 * module method itself.
 */
package io.valnevo.player.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import io.valnevo.model.ClientIdentifiers;
import io.valnevo.network.HttpClientWrapper;
import io.valnevo.player.PhygitalPlayerApplication;

public final class NetworkModule_ProvideHttpClientWrapperFactory implements Factory<HttpClientWrapper> {
  private final NetworkModule module;

  private final Provider<PhygitalPlayerApplication> appProvider;

  private final Provider<ClientIdentifiers> clientIdentifiersProvider;

  public NetworkModule_ProvideHttpClientWrapperFactory(NetworkModule module,
      Provider<PhygitalPlayerApplication> appProvider,
      Provider<ClientIdentifiers> clientIdentifiersProvider) {
    this.module = module;
    this.appProvider = appProvider;
    this.clientIdentifiersProvider = clientIdentifiersProvider;
  }

  @Override
  public HttpClientWrapper get() {
    // Both providers are queried on each call; when they are DoubleCheck-wrapped they keep
    // returning the same application and identifiers.
    return provideHttpClientWrapper(module, appProvider.get(), clientIdentifiersProvider.get());
  }

  public static NetworkModule_ProvideHttpClientWrapperFactory create(NetworkModule module,
      Provider<PhygitalPlayerApplication> appProvider,
      Provider<ClientIdentifiers> clientIdentifiersProvider) {
    return new NetworkModule_ProvideHttpClientWrapperFactory(module, appProvider, clientIdentifiersProvider);
  }

  /**
   * The static form lets code that already holds the values call the module method without
   * building a factory.
   */
  public static HttpClientWrapper provideHttpClientWrapper(NetworkModule instance,
      PhygitalPlayerApplication app, ClientIdentifiers clientIdentifiers) {
    // checkNotNullFromProvides throws NullPointerException if the module method returns null, so
    // callers never receive a null wrapper.
    return Preconditions.checkNotNullFromProvides(instance.provideHttpClientWrapper(app, clientIdentifiers));
  }
}
