/*
 * Adapts AccountSettingsModule.provideUserViewModel to Dagger's Factory interface. Each get()
 * fetches the service from its Provider and runs the module method. That method builds a
 * UserViewModel and starts its reload before returning it. Without scoping, repeated get() calls
 * would therefore each send new getUser and getUserSettings requests.
 */
package jetbrains.datalore.platform.services.accountSettingsService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AccountSettingsModule_ProvideUserViewModelFactory implements Factory<UserViewModel> {
  private final Provider<AccountSettingsService> accountSettingsServiceProvider;

  public AccountSettingsModule_ProvideUserViewModelFactory(
      Provider<AccountSettingsService> accountSettingsServiceProvider) {
    this.accountSettingsServiceProvider = accountSettingsServiceProvider;
  }

  @Override
  public UserViewModel get() {
    return provideUserViewModel(accountSettingsServiceProvider.get());
  }

  public static AccountSettingsModule_ProvideUserViewModelFactory create(
      Provider<AccountSettingsService> accountSettingsServiceProvider) {
    return new AccountSettingsModule_ProvideUserViewModelFactory(accountSettingsServiceProvider);
  }

  public static UserViewModel provideUserViewModel(AccountSettingsService accountSettingsService) {
    // Same null guard as the other factories, with the same NullPointerException message.
    return Preconditions.checkNotNull(AccountSettingsModule.provideUserViewModel(accountSettingsService), "Cannot return null from a non-@Nullable @Provides method");
  }
}
