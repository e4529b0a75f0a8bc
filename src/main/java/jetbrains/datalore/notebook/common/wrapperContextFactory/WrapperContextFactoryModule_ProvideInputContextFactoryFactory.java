/*
 * Supplies the InputContext-qualified WrapperContextFactory. get pulls the current input set of
 * WrapperFactories from the held provider and passes it to the module's provider method, checking
 * that the result is not null.
 */
package jetbrains.datalore.notebook.common.wrapperContextFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Set;

import javax.inject.Provider;

import jetbrains.ocelot.ot.model.wrapper.WrapperContextFactory;

public final class WrapperContextFactoryModule_ProvideInputContextFactoryFactory
    implements Factory<WrapperContextFactory> {
  private final Provider<Set<WrapperFactories>> inputWrapperFactoriesProvider;

  public WrapperContextFactoryModule_ProvideInputContextFactoryFactory(
      Provider<Set<WrapperFactories>> inputWrapperFactoriesProvider) {
    this.inputWrapperFactoriesProvider = inputWrapperFactoriesProvider;
  }

  @Override
  public WrapperContextFactory get() {
    // Asks the provider on every call and keeps nothing, so each get yields a new factory object.
    return provideInputContextFactory(inputWrapperFactoriesProvider.get());
  }

  public static WrapperContextFactoryModule_ProvideInputContextFactoryFactory create(
      Provider<Set<WrapperFactories>> inputWrapperFactoriesProvider) {
    return new WrapperContextFactoryModule_ProvideInputContextFactoryFactory(inputWrapperFactoriesProvider);
  }

  public static WrapperContextFactory provideInputContextFactory(Set<WrapperFactories> inputWrapperFactories) {
    // A null from the module method becomes a NullPointerException with this message instead of
    // being passed on.
    return Preconditions.checkNotNull(WrapperContextFactoryModule.provideInputContextFactory(inputWrapperFactories), "Cannot return null from a non-@Nullable @Provides method");
  }
}
