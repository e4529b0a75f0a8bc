/*
 * Supplies the OutputContext-qualified WrapperContextFactoryRegistry. get fetches the output set
 * of WrapperFactories from the held provider and passes it to the module method, which wraps it in
 * a new ExtendableWrapperContextFactory.
 */
package jetbrains.datalore.notebook.common.wrapperContextFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Set;

import javax.inject.Provider;

import jetbrains.ocelot.ot.model.wrapper.WrapperContextFactoryRegistry;

public final class WrapperContextFactoryModule_ProvideOutputContextFactoryRegistryFactory
    implements Factory<WrapperContextFactoryRegistry> {
  private final Provider<Set<WrapperFactories>> outputWrapperFactoriesProvider;

  public WrapperContextFactoryModule_ProvideOutputContextFactoryRegistryFactory(
      Provider<Set<WrapperFactories>> outputWrapperFactoriesProvider) {
    this.outputWrapperFactoriesProvider = outputWrapperFactoriesProvider;
  }

  @Override
  public WrapperContextFactoryRegistry get() {
    // No result is kept, so each get makes a separate registry, distinct from the factory bound
    // for the same context.
    return provideOutputContextFactoryRegistry(outputWrapperFactoriesProvider.get());
  }

  public static WrapperContextFactoryModule_ProvideOutputContextFactoryRegistryFactory create(
      Provider<Set<WrapperFactories>> outputWrapperFactoriesProvider) {
    return new WrapperContextFactoryModule_ProvideOutputContextFactoryRegistryFactory(outputWrapperFactoriesProvider);
  }

  public static WrapperContextFactoryRegistry provideOutputContextFactoryRegistry(Set<WrapperFactories> outputWrapperFactories) {
    // Fails with a NullPointerException carrying this message if the module method returns null.
    return Preconditions.checkNotNull(WrapperContextFactoryModule.provideOutputContextFactoryRegistry(outputWrapperFactories), "Cannot return null from a non-@Nullable @Provides method");
  }
}
