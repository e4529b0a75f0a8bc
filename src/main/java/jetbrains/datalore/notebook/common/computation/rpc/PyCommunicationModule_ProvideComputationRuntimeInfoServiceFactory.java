package jetbrains.datalore.notebook.common.computation.rpc;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import jetbrains.datalore.platform.services.appRpcServiceContainer.AppRpcServiceContainer;

/**
 * Creates ComputationRuntimeInfoService from the container provider on every get call.
 */
public final class PyCommunicationModule_ProvideComputationRuntimeInfoServiceFactory implements Factory<ComputationRuntimeInfoService> {
  private final Provider<AppRpcServiceContainer> appRpcServiceContainerProvider;

  public PyCommunicationModule_ProvideComputationRuntimeInfoServiceFactory(Provider<AppRpcServiceContainer> appRpcServiceContainer) {
    this.appRpcServiceContainerProvider = appRpcServiceContainer;
  }

  @Override
  public ComputationRuntimeInfoService get() {
    return provideComputationRuntimeInfoService(appRpcServiceContainerProvider.get());
  }

  public static PyCommunicationModule_ProvideComputationRuntimeInfoServiceFactory create(Provider<AppRpcServiceContainer> appRpcServiceContainer) {
    return new PyCommunicationModule_ProvideComputationRuntimeInfoServiceFactory(appRpcServiceContainer);
  }

  public static ComputationRuntimeInfoService provideComputationRuntimeInfoService(AppRpcServiceContainer appRpcServiceContainer) {
    // A null from the module method fails right here with this message, rather than later at the
    // point of use.
    return Preconditions.checkNotNull(PyCommunicationModule.provideComputationRuntimeInfoService(appRpcServiceContainer), "Cannot return null from a non-@Nullable @Provides method");
  }
}
