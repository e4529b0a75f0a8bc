/*
 * Supplies the OutputContext-qualified WrapperContextFactory. get pulls the current output set of
 * WrapperFactories from the held provider and passes it to the module's provider method, checking
 * that the result is not null.
 */
package jetbrains.datalore.notebook.common.wrapperContextFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Set;

import javax.inject.Provider;

import jetbrains.ocelot.ot.model.wrapper.WrapperContextFactory;

public final class WrapperContextFactoryModule_ProvideOutputContextFactoryFactory implements Factory<WrapperContextFactory> {
  private final Provider<Set<WrapperFactories>> outputWrapperFactoriesProvider;

  public WrapperContextFactoryModule_ProvideOutputContextFactoryFactory(
      Provider<Set<WrapperFactories>> outputWrapperFactoriesProvider) {
    this.outputWrapperFactoriesProvider = outputWrapperFactoriesProvider;
  }

  @Override
  public WrapperContextFactory get() {
    // Asks the provider on every call and keeps nothing, so each get yields a new factory object.
    return provideOutputContextFactory(outputWrapperFactoriesProvider.get());
  }

  public static WrapperContextFactoryModule_ProvideOutputContextFactoryFactory create(
      Provider<Set<WrapperFactories>> outputWrapperFactoriesProvider) {
    return new WrapperContextFactoryModule_ProvideOutputContextFactoryFactory(outputWrapperFactoriesProvider);
  }

  public static WrapperContextFactory provideOutputContextFactory(Set<WrapperFactories> outputWrapperFactories) {
    // A null from the module method becomes a NullPointerException with this message instead of
    // being passed on.
    return Preconditions.checkNotNull(WrapperContextFactoryModule.provideOutputContextFactory(outputWrapperFactories), "Cannot return null from a non-@Nullable @Provides method");
  }
}
