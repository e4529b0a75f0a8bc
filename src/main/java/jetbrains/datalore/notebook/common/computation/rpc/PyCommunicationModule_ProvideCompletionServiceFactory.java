/*
 * Dagger Factory that supplies the KernelCompletionService. On each get it takes the container
 * from its provider and calls PyCommunicationModule.provideCompletionService, rejecting a null
 * result.
 */
package jetbrains.datalore.notebook.common.computation.rpc;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import jetbrains.datalore.platform.services.appRpcServiceContainer.AppRpcServiceContainer;

public final class PyCommunicationModule_ProvideCompletionServiceFactory implements Factory<KernelCompletionService> {
  /**
   * The container is pulled from this provider on every get call rather than captured at
   * construction.
   */
  private final Provider<AppRpcServiceContainer> appRpcServiceContainerProvider;

  public PyCommunicationModule_ProvideCompletionServiceFactory(Provider<AppRpcServiceContainer> appRpcServiceContainer) {
    this.appRpcServiceContainerProvider = appRpcServiceContainer;
  }

  @Override
  public KernelCompletionService get() {
    return provideCompletionService(appRpcServiceContainerProvider.get());
  }

  public static PyCommunicationModule_ProvideCompletionServiceFactory create(Provider<AppRpcServiceContainer> appRpcServiceContainer) {
    return new PyCommunicationModule_ProvideCompletionServiceFactory(appRpcServiceContainer);
  }

  public static KernelCompletionService provideCompletionService(AppRpcServiceContainer appRpcServiceContainer) {
    // checkNotNull throws a NullPointerException with the given message if the module returns
    // null, because the provider method is not marked @Nullable.
    return Preconditions.checkNotNull(PyCommunicationModule.provideCompletionService(appRpcServiceContainer), "Cannot return null from a non-@Nullable @Provides method");
  }
}
