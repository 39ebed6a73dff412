/*
 * Builds the app's object graph. The Builder collects the application and a FileLog, and build()
 * checks that both were set before creating ApplicationComponentImpl, whose initialize wires each
 * factory to the providers it depends on. Each shared dependency is wrapped in DoubleCheck, so the
 * first get() creates it and every later get() on that provider returns the same object. The
 * inject methods hand these objects to the application, the kiosk activity and both services
 * through the per-class member injectors. Callers must use builder(), bind both values and call
 * build() before any inject.
 */
package io.valnevo.player.di;

import android.content.SharedPreferences;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import io.valnevo.model.ClientIdentifiers;
import io.valnevo.network.FileLog;
import io.valnevo.network.NetworkManager;
import io.valnevo.network.SyncNetworkManager;
import io.valnevo.player.KioskActivity;
import io.valnevo.player.KioskActivity_MembersInjector;
import io.valnevo.player.KioskService;
import io.valnevo.player.KioskService_MembersInjector;
import io.valnevo.player.PhygitalPlayerApplication;
import io.valnevo.player.PhygitalPlayerApplication_MembersInjector;
import io.valnevo.player.SmilProvider;
import io.valnevo.player.autostart.KioskAutostartService;
import io.valnevo.player.autostart.KioskAutostartService_MembersInjector;
import io.valnevo.utils.signature.Signature;

public final class DaggerApplicationComponent {
  private DaggerApplicationComponent() {
  }

  /**
   * Returns a fresh Builder; each build() creates new modules and new cached providers, so two
   * components never share singletons.
   */
  public static ApplicationComponent.Builder builder() {
    return new Builder();
  }

  private static final class Builder implements ApplicationComponent.Builder {
    private PhygitalPlayerApplication bindApplication;

    private FileLog bindFileLog;

    @Override
    public Builder bindApplication(PhygitalPlayerApplication application) {
      // checkNotNull throws NullPointerException at bind time, so a null application fails here
      // rather than inside a factory later.
      this.bindApplication = Preconditions.checkNotNull(application);
      return this;
    }

    @Override
    public Builder bindFileLog(FileLog log) {
      this.bindFileLog = Preconditions.checkNotNull(log);
      return this;
    }

    @Override
    public ApplicationComponent build() {
      // checkBuilderRequirement throws IllegalStateException naming the missing type if either
      // bind method was never called; the modules themselves are always created fresh with
      // no-argument constructors.
      Preconditions.checkBuilderRequirement(bindApplication, PhygitalPlayerApplication.class);
      Preconditions.checkBuilderRequirement(bindFileLog, FileLog.class);
      return new ApplicationComponentImpl(new NetworkModule(), new PreferencesModule(), new SecurityModule(), new SyncModule(), bindApplication, bindFileLog);
    }
  }

  private static final class ApplicationComponentImpl implements ApplicationComponent {
    Provider<SharedPreferences> sharedPreferencesProvider;
    Provider<ClientIdentifiers> clientIdentifiersProvidesProvider;

    Provider<PhygitalPlayerApplication> bindApplicationProvider;

    Provider<Signature> securityProvidesProvider;

    Provider<NetworkManager> provideNetworkManagerProvider;

    Provider<SmilProvider> smilProvidersProvider;

    Provider<SyncNetworkManager> syncProvidesProvider;

    private final ApplicationComponentImpl applicationComponentImpl = this;

    /**
     * Kept as a plain reference rather than a provider because it is only handed to KioskService
     * as the exact object bound on the builder.
     */
    private final FileLog bindFileLog;

    ApplicationComponentImpl(NetworkModule networkModule, PreferencesModule preferencesModule,
        SecurityModule securityModule, SyncModule syncModule,
        PhygitalPlayerApplication bindApplication, FileLog bindFileLog) {
      this.bindFileLog = bindFileLog;
      initialize(networkModule, preferencesModule, securityModule, syncModule, bindApplication, bindFileLog);
    }

    private void initialize(NetworkModule networkModule, PreferencesModule preferencesModule,
        SecurityModule securityModule, SyncModule syncModule,
        PhygitalPlayerApplication bindApplication, FileLog bindFileLog) {
      // The assignments nest inside-out: bindApplicationProvider is set first, then
      // sharedPreferencesProvider from it, then clientIdentifiersProvidesProvider from that. As a
      // result, every field read on the following lines is already non-null, and moving those
      // lines above this one would pass null providers into the factories.
      this.clientIdentifiersProvidesProvider = DoubleCheck.provider(PreferencesModule_ClientIdentifiersProvidesFactory.create(preferencesModule, sharedPreferencesProvider = DoubleCheck.provider(PreferencesModule_SharedPreferencesFactory.create(preferencesModule, bindApplicationProvider = InstanceFactory.<PhygitalPlayerApplication>create(bindApplication)))));
      this.securityProvidesProvider = DoubleCheck.provider(SecurityModule_SecurityProvidesFactory.create(securityModule, bindApplicationProvider));
      this.provideNetworkManagerProvider = DoubleCheck.provider(NetworkModule_ProvideNetworkManagerFactory.create(networkModule, bindApplicationProvider, clientIdentifiersProvidesProvider));
      // The SMIL provider factory takes only the module, so it has no dependency on the
      // application.
      this.smilProvidersProvider = DoubleCheck.provider(PreferencesModule_SmilProvidersFactory.create(preferencesModule));
      this.syncProvidesProvider = DoubleCheck.provider(SyncModule_SyncProvidesFactory.create(syncModule, bindApplicationProvider));
    }

    @Override
    public void inject(PhygitalPlayerApplication phygitalPlayerApplication) {
      injectPhygitalPlayerApplication(phygitalPlayerApplication);
    }

    @Override
    public void inject(KioskActivity kioskActivity) {
      injectKioskActivity(kioskActivity);
    }

    @Override
    public void inject(KioskService kioskService) {
      injectKioskService(kioskService);
    }

    @Override
    public void inject(KioskAutostartService kioskAutostartService) {
      injectKioskAutostartService(kioskAutostartService);
    }

    /**
     * The first get() on each cached provider builds its object; fetching client identifiers here
     * also creates the shared preferences they are built from.
     */
    private PhygitalPlayerApplication injectPhygitalPlayerApplication(
        PhygitalPlayerApplication instance) {
      PhygitalPlayerApplication_MembersInjector.injectClientIdentifiers(instance, clientIdentifiersProvidesProvider.get());
      PhygitalPlayerApplication_MembersInjector.injectSignature(instance, securityProvidesProvider.get());
      return instance;
    }

    /**
     * The activity receives the same NetworkManager, SharedPreferences, SmilProvider, Signature
     * and SyncNetworkManager objects as any other injected class, because each comes from a
     * DoubleCheck provider.
     */
    private KioskActivity injectKioskActivity(KioskActivity instance) {
      KioskActivity_MembersInjector.injectNm(instance, provideNetworkManagerProvider.get());
      KioskActivity_MembersInjector.injectSharedPreference(instance, sharedPreferencesProvider.get());
      KioskActivity_MembersInjector.injectSmilProvider(instance, smilProvidersProvider.get());
      KioskActivity_MembersInjector.injectSignature(instance, securityProvidesProvider.get());
      KioskActivity_MembersInjector.injectSyncNetworkManager(instance, syncProvidesProvider.get());
      return instance;
    }

    private KioskService injectKioskService(KioskService instance) {
      KioskService_MembersInjector.injectNm(instance, provideNetworkManagerProvider.get());
      KioskService_MembersInjector.injectSmilProvider(instance, smilProvidersProvider.get());
      KioskService_MembersInjector.injectSignature(instance, securityProvidesProvider.get());
      KioskService_MembersInjector.injectFileLog(instance, bindFileLog);
      return instance;
    }

    /**
     * The autostart service gets only the shared Signature, through the static setter, so no
     * per-instance injector object is created.
     */
    private KioskAutostartService injectKioskAutostartService(KioskAutostartService instance) {
      KioskAutostartService_MembersInjector.injectSignature(instance, securityProvidesProvider.get());
      return instance;
    }
  }
}
