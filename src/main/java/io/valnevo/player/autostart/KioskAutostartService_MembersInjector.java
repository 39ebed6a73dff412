/*
 * Sets the Signature field of a KioskAutostartService. injectMembers fetches a value from the
 * provider on each call and hands it to the static injectSignature, which the application
 * component also calls directly with its shared Signature.
 */
package io.valnevo.player.autostart;

import dagger.MembersInjector;
import dagger.internal.Provider;

import io.valnevo.utils.signature.Signature;

public final class KioskAutostartService_MembersInjector implements MembersInjector<KioskAutostartService> {
  private final Provider<Signature> signatureProvider;

  public KioskAutostartService_MembersInjector(Provider<Signature> signatureProvider) {
    this.signatureProvider = signatureProvider;
  }

  public static MembersInjector<KioskAutostartService> create(
      Provider<Signature> signatureProvider) {
    return new KioskAutostartService_MembersInjector(signatureProvider);}

  @Override
  public void injectMembers(KioskAutostartService instance) {
    injectSignature(instance, signatureProvider.get());
  }

  public static void injectSignature(KioskAutostartService instance, Signature signature) {
    // The field is written from another class in the same package, so it cannot be private.
    instance.signature = signature;
  }
}
