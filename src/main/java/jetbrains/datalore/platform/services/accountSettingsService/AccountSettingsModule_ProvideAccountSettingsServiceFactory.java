/*
 * Wraps the module's service-providing method as a Dagger Factory. Each get() pulls the container
 * from the supplied Provider and passes it to the static method. That method delegates to
 * AccountSettingsModule and rejects a null result. Because the static method takes the container
 * directly, callers can also obtain the service without building a factory.
 */
package jetbrains.datalore.platform.services.accountSettingsService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import jetbrains.datalore.platform.services.appRpcServiceContainer.AppRpcServiceContainer;

public final class AccountSettingsModule_ProvideAccountSettingsServiceFactory implements Factory<AccountSettingsService> {
  private final Provider<AppRpcServiceContainer> appRpcServiceContainerProvider;

  public AccountSettingsModule_ProvideAccountSettingsServiceFactory(
      Provider<AppRpcServiceContainer> appRpcServiceContainerProvider) {
    this.appRpcServiceContainerProvider = appRpcServiceContainerProvider;
  }

  @Override
  public AccountSettingsService get() {
    // The container is fetched from its Provider on every call rather than once in the
    // constructor.
    return provideAccountSettingsService(appRpcServiceContainerProvider.get());
  }

  public static AccountSettingsModule_ProvideAccountSettingsServiceFactory create(
      Provider<AppRpcServiceContainer> appRpcServiceContainerProvider) {
    return new AccountSettingsModule_ProvideAccountSettingsServiceFactory(appRpcServiceContainerProvider);
  }

  public static AccountSettingsService provideAccountSettingsService(AppRpcServiceContainer appRpcServiceContainer) {
    // If the module returns null, checkNotNull throws a NullPointerException with this message, so
    // the null never enters the object graph.
    return Preconditions.checkNotNull(AccountSettingsModule.provideAccountSettingsService(appRpcServiceContainer), "Cannot return null from a non-@Nullable @Provides method");
  }
}
