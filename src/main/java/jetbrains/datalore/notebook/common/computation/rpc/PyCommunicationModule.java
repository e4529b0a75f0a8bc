/*
 * Dagger module that provides the three computation RPC services. Each is looked up by interface
 * in the application's RPC service container and tagged with the PurePyCommunicationService
 * qualifier, so injection points can request these instances specifically.
 */
package jetbrains.datalore.notebook.common.computation.rpc;

import dagger.Module;
import dagger.Provides;

import jetbrains.datalore.platform.services.appRpcServiceContainer.AppRpcServiceContainer;
import jetbrains.datalore.platform.services.qualifier.computationRpc.PurePyCommunicationService;

@Module
public final class PyCommunicationModule {
  @PurePyCommunicationService
  @Provides
  static ComputationRuntimeInfoService provideComputationRuntimeInfoService(AppRpcServiceContainer appRpcServiceContainer) {
    return appRpcServiceContainer.getService(ComputationRuntimeInfoService.class);
  }

  @PurePyCommunicationService
  @Provides
  static ComputationManagementService provideComputationManagementService(AppRpcServiceContainer appRpcServiceContainer) {
    return appRpcServiceContainer.getService(ComputationManagementService.class);
  }

  @PurePyCommunicationService
  @Provides
  static KernelCompletionService provideCompletionService(AppRpcServiceContainer appRpcServiceContainer) {
    return appRpcServiceContainer.getService(KernelCompletionService.class);
  }

  /**
   * Private constructor; all providers are static, so no instance is needed.
   */
  private PyCommunicationModule() {}
}
