/*
 * Adapts PreferencesModule.smilProviders to Dagger's Factory, so a component can ask for a
 * SmilProvider through get() or the static smilProviders method.
 */
package io.valnevo.player.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.valnevo.player.SmilProvider;

/**
 * Each get() asks the module for a new SmilProvider; the component's DoubleCheck keeps one.
 */
public final class PreferencesModule_SmilProvidersFactory implements Factory<SmilProvider> {
  private final PreferencesModule module;

  public PreferencesModule_SmilProvidersFactory(PreferencesModule module) {
    this.module = module;
  }

  @Override
  public SmilProvider get() {
    return smilProviders(module);
  }

  public static PreferencesModule_SmilProvidersFactory create(PreferencesModule module) {
    return new PreferencesModule_SmilProvidersFactory(module);
  }

  public static SmilProvider smilProviders(PreferencesModule instance) {
    // checkNotNullFromProvides throws if the module returns null, since this binding is not
    // declared nullable.
    return Preconditions.checkNotNullFromProvides(instance.smilProviders());
  }
}
