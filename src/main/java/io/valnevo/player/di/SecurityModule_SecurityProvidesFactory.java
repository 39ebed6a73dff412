/*
 * Creates the Signature used by the application, the kiosk activity and both kiosk services, by
 * passing the application to SecurityModule.securityProvides. Because the component caches this
 * factory, all four receive one instance.
 */
package io.valnevo.player.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import io.valnevo.player.PhygitalPlayerApplication;
import io.valnevo.utils.signature.Signature;

public final class SecurityModule_SecurityProvidesFactory implements Factory<Signature> {
  private final SecurityModule module;

  private final Provider<PhygitalPlayerApplication> appProvider;

  public SecurityModule_SecurityProvidesFactory(SecurityModule module,
      Provider<PhygitalPlayerApplication> appProvider) {
    this.module = module;
    this.appProvider = appProvider;
  }

  @Override
  public Signature get() {
    return securityProvides(module, appProvider.get());
  }

  public static SecurityModule_SecurityProvidesFactory create(SecurityModule module,
      Provider<PhygitalPlayerApplication> appProvider) {
    return new SecurityModule_SecurityProvidesFactory(module, appProvider);
  }

  public static Signature securityProvides(SecurityModule instance,
      PhygitalPlayerApplication app) {
    // The null check stops injection with a NullPointerException rather than leaving a signature
    // field null when the module returns null.
    return Preconditions.checkNotNullFromProvides(instance.securityProvides(app));
  }
}
