/*
 * Adapts AccountSettingsModule.provideUserPublicInfoProvider to Dagger's Factory interface. Each
 * get() takes the service from its Provider and passes it through the null-checking static method.
 * Every get() here builds a fresh CachingUserPublicInfoProvider with an empty cache. Sharing one
 * cache therefore depends on the client context scope that the module declares on this binding.
 */
package jetbrains.datalore.platform.services.accountSettingsService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AccountSettingsModule_ProvideUserPublicInfoProviderFactory implements Factory<UserPublicInfoProvider> {
  private final Provider<AccountSettingsService> accountSettingsServiceProvider;

  public AccountSettingsModule_ProvideUserPublicInfoProviderFactory(
      Provider<AccountSettingsService> accountSettingsServiceProvider) {
    this.accountSettingsServiceProvider = accountSettingsServiceProvider;
  }

  @Override
  public UserPublicInfoProvider get() {
    return provideUserPublicInfoProvider(accountSettingsServiceProvider.get());
  }

  public static AccountSettingsModule_ProvideUserPublicInfoProviderFactory create(
      Provider<AccountSettingsService> accountSettingsServiceProvider) {
    return new AccountSettingsModule_ProvideUserPublicInfoProviderFactory(accountSettingsServiceProvider);
  }

  public static UserPublicInfoProvider provideUserPublicInfoProvider(
      AccountSettingsService accountSettingsService) {
    // The module method always returns a new object, so this check does not fail for the code
    // shown.
    return Preconditions.checkNotNull(AccountSettingsModule.provideUserPublicInfoProvider(accountSettingsService), "Cannot return null from a non-@Nullable @Provides method");
  }
}
