/*
 * Dagger members injector for the application object: injectMembers reads the client identifiers
 * and the signature from their providers and writes them to its fields, and each static method
 * sets just one.
 */
package io.valnevo.player;

import dagger.MembersInjector;
import dagger.internal.Provider;

import io.valnevo.model.ClientIdentifiers;
import io.valnevo.utils.signature.Signature;

public final class PhygitalPlayerApplication_MembersInjector implements MembersInjector<PhygitalPlayerApplication> {
  private final Provider<ClientIdentifiers> clientIdentifiersProvider;

  private final Provider<Signature> signatureProvider;

  public PhygitalPlayerApplication_MembersInjector(
      Provider<ClientIdentifiers> clientIdentifiersProvider, Provider<Signature> signatureProvider) {
    this.clientIdentifiersProvider = clientIdentifiersProvider;
    this.signatureProvider = signatureProvider;
  }

  public static MembersInjector<PhygitalPlayerApplication> create(
      Provider<ClientIdentifiers> clientIdentifiersProvider, Provider<Signature> signatureProvider) {
    return new PhygitalPlayerApplication_MembersInjector(clientIdentifiersProvider, signatureProvider);
  }

  @Override
  public void injectMembers(PhygitalPlayerApplication instance) {
    // clientIdentifiers is assigned before the signature provider is asked, and with
    // SecurityModule that provider builds Signature from a PhygitalPlayerApplication only on its
    // first request, then reuses it.
    injectClientIdentifiers(instance, clientIdentifiersProvider.get());
    injectSignature(instance, signatureProvider.get());
  }

  public static void injectClientIdentifiers(PhygitalPlayerApplication instance,
      ClientIdentifiers clientIdentifiers) {
    instance.clientIdentifiers = clientIdentifiers;
  }

  public static void injectSignature(PhygitalPlayerApplication instance, Signature signature) {
    instance.signature = signature;
  }
}
