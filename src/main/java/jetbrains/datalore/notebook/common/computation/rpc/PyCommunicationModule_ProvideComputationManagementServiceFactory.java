/*
 * Dagger Factory for ComputationManagementService: get asks the container provider for the current
 * AppRpcServiceContainer and delegates to the module's static provider method, whose result must
 * not be null.
 */
package jetbrains.datalore.notebook.common.computation.rpc;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import jetbrains.datalore.platform.services.appRpcServiceContainer.AppRpcServiceContainer;

public final class PyCommunicationModule_ProvideComputationManagementServiceFactory implements Factory<ComputationManagementService> {
  private final Provider<AppRpcServiceContainer> appRpcServiceContainerProvider;

  public PyCommunicationModule_ProvideComputationManagementServiceFactory(Provider<AppRpcServiceContainer> appRpcServiceContainer) {
    this.appRpcServiceContainerProvider = appRpcServiceContainer;
  }

  @Override
  public ComputationManagementService get() {
    // A container is fetched from the provider on each call; nothing is cached here.
    return provideComputationManagementService(appRpcServiceContainerProvider.get());
  }

  /**
   * Static creation entry point equivalent to the constructor.
   */
  public static PyCommunicationModule_ProvideComputationManagementServiceFactory create(Provider<AppRpcServiceContainer> appRpcServiceContainer) {
    return new PyCommunicationModule_ProvideComputationManagementServiceFactory(appRpcServiceContainer);
  }

  public static ComputationManagementService provideComputationManagementService(AppRpcServiceContainer appRpcServiceContainer) {
    // A null from the module raises NullPointerException via checkNotNull, since the provides
    // method is non-nullable.
    return Preconditions.checkNotNull(PyCommunicationModule.provideComputationManagementService(appRpcServiceContainer), "Cannot return null from a non-@Nullable @Provides method");
  }
}
