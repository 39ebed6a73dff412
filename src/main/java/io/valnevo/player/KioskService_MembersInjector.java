/*
 * Dagger members injector for KioskService: injectMembers takes one value from each of its four
 * providers, in the order the fields are declared, and assigns it to the service's field, while
 * each static inject method sets just one field.
 */
package io.valnevo.player;

import dagger.MembersInjector;
import dagger.internal.Provider;

import io.valnevo.network.FileLog;
import io.valnevo.network.NetworkManager;
import io.valnevo.utils.signature.Signature;

public final class KioskService_MembersInjector implements MembersInjector<KioskService> {
  private final Provider<NetworkManager> nmProvider;

  private final Provider<SmilProvider> smilProviderProvider;

  private final Provider<Signature> signatureProvider;

  private final Provider<FileLog> fileLogProvider;

  public KioskService_MembersInjector(Provider<NetworkManager> nmProvider,
      Provider<SmilProvider> smilProviderProvider, Provider<Signature> signatureProvider,
      Provider<FileLog> fileLogProvider) {
    this.nmProvider = nmProvider;
    this.smilProviderProvider = smilProviderProvider;
    this.signatureProvider = signatureProvider;
    this.fileLogProvider = fileLogProvider;
  }

  public static MembersInjector<KioskService> create(Provider<NetworkManager> nmProvider,
      Provider<SmilProvider> smilProviderProvider, Provider<Signature> signatureProvider,
      Provider<FileLog> fileLogProvider) {
    return new KioskService_MembersInjector(nmProvider, smilProviderProvider, signatureProvider,
        fileLogProvider);
  }

  @Override
  public void injectMembers(KioskService instance) {
    injectNm(instance, nmProvider.get());
    // The service and KioskActivity share one SmilProvider only if the component caches that
    // binding, as the DoubleCheck note on PreferencesModule_SmilProvidersFactory describes.
    injectSmilProvider(instance, smilProviderProvider.get());
    injectSignature(instance, signatureProvider.get());
    // fileLog is the one field here that the activity's injector does not fill.
    injectFileLog(instance, fileLogProvider.get());
  }

  public static void injectNm(KioskService instance, NetworkManager nm) {
    // A direct field write, so nm must be visible to this class in the same package.
    instance.nm = nm;
  }

  public static void injectSmilProvider(KioskService instance, SmilProvider smilProvider) {
    instance.smilProvider = smilProvider;
  }

  public static void injectSignature(KioskService instance, Signature signature) {
    instance.signature = signature;
  }

  public static void injectFileLog(KioskService instance, FileLog fileLog) {
    instance.fileLog = fileLog;
  }
}
