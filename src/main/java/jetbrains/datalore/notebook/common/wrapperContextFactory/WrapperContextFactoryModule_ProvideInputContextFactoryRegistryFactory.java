/*
 * Supplies the InputContext-qualified WrapperContextFactoryRegistry. get fetches the input set of
 * WrapperFactories from the held provider and passes it to the module method, which wraps it in a
 * new ExtendableWrapperContextFactory.
 */
package jetbrains.datalore.notebook.common.wrapperContextFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Set;

import javax.inject.Provider;

import jetbrains.ocelot.ot.model.wrapper.WrapperContextFactoryRegistry;

public final class WrapperContextFactoryModule_ProvideInputContextFactoryRegistryFactory
    implements Factory<WrapperContextFactoryRegistry> {
  private final Provider<Set<WrapperFactories>> inputWrapperFactoriesProvider;

  public WrapperContextFactoryModule_ProvideInputContextFactoryRegistryFactory(
      Provider<Set<WrapperFactories>> inputWrapperFactoriesProvider) {
    this.inputWrapperFactoriesProvider = inputWrapperFactoriesProvider;
  }

  @Override
  public WrapperContextFactoryRegistry get() {
    // No result is kept, so each get makes a separate registry, distinct from the factory bound
    // for the same context.
    return provideInputContextFactoryRegistry(inputWrapperFactoriesProvider.get());
  }

  public static WrapperContextFactoryModule_ProvideInputContextFactoryRegistryFactory create(
      Provider<Set<WrapperFactories>> inputWrapperFactoriesProvider) {
    return new WrapperContextFactoryModule_ProvideInputContextFactoryRegistryFactory(inputWrapperFactoriesProvider);
  }

  public static WrapperContextFactoryRegistry provideInputContextFactoryRegistry(Set<WrapperFactories> inputWrapperFactories) {
    // Fails with a NullPointerException carrying this message if the module method returns null.
    return Preconditions.checkNotNull(WrapperContextFactoryModule.provideInputContextFactoryRegistry(inputWrapperFactories), "Cannot return null from a non-@Nullable @Provides method");
  }
}
