/*
 * Dagger members injector for KioskActivity: it holds one provider per injected field, and
 * injectMembers takes a value from each and assigns it straight to the activity's field. The
 * static inject methods each set a single field, so a component can fill fields one at a time. The
 * fields are empty until injectMembers runs, so it must come before the activity reads them;
 * TestSupport's kioskActivity instead sets nm, syncNetworkManager and smilProvider by hand and
 * leaves sharedPreference and signature unset.
 */
package io.valnevo.player;

import android.content.SharedPreferences;

import dagger.MembersInjector;
import dagger.internal.Provider;

import io.valnevo.network.NetworkManager;
import io.valnevo.network.SyncNetworkManager;
import io.valnevo.utils.signature.Signature;

public final class KioskActivity_MembersInjector implements MembersInjector<KioskActivity> {
  private final Provider<NetworkManager> nmProvider;

  private final Provider<SharedPreferences> sharedPreferenceProvider;

  private final Provider<SmilProvider> smilProviderProvider;

  private final Provider<Signature> signatureProvider;

  private final Provider<SyncNetworkManager> syncNetworkManagerProvider;

  public KioskActivity_MembersInjector(Provider<NetworkManager> nmProvider,
      Provider<SharedPreferences> sharedPreferenceProvider,
      Provider<SmilProvider> smilProviderProvider, Provider<Signature> signatureProvider,
      Provider<SyncNetworkManager> syncNetworkManagerProvider) {
    this.nmProvider = nmProvider;
    this.sharedPreferenceProvider = sharedPreferenceProvider;
    this.smilProviderProvider = smilProviderProvider;
    this.signatureProvider = signatureProvider;
    this.syncNetworkManagerProvider = syncNetworkManagerProvider;
  }

  public static MembersInjector<KioskActivity> create(Provider<NetworkManager> nmProvider,
      Provider<SharedPreferences> sharedPreferenceProvider,
      Provider<SmilProvider> smilProviderProvider, Provider<Signature> signatureProvider,
      Provider<SyncNetworkManager> syncNetworkManagerProvider) {
    return new KioskActivity_MembersInjector(nmProvider, sharedPreferenceProvider,
        smilProviderProvider, signatureProvider, syncNetworkManagerProvider);
  }

  @Override
  public void injectMembers(KioskActivity instance) {
    // Each get() runs at injection time, so a scoped binding hands back its one shared instance
    // while an unscoped one builds a new object for this activity.
    injectNm(instance, nmProvider.get());
    injectSharedPreference(instance, sharedPreferenceProvider.get());
    injectSmilProvider(instance, smilProviderProvider.get());
    injectSignature(instance, signatureProvider.get());
    injectSyncNetworkManager(instance, syncNetworkManagerProvider.get());
  }

  public static void injectNm(KioskActivity instance, NetworkManager nm) {
    // Assigned directly, so the field must not be private to KioskActivity.
    instance.nm = nm;
  }

  public static void injectSharedPreference(KioskActivity instance,
      SharedPreferences sharedPreference) {
    instance.sharedPreference = sharedPreference;
  }

  public static void injectSmilProvider(KioskActivity instance, SmilProvider smilProvider) {
    instance.smilProvider = smilProvider;
  }

  public static void injectSignature(KioskActivity instance, Signature signature) {
    instance.signature = signature;
  }

  public static void injectSyncNetworkManager(KioskActivity instance,
      SyncNetworkManager syncNetworkManager) {
    instance.syncNetworkManager = syncNetworkManager;
  }
}
