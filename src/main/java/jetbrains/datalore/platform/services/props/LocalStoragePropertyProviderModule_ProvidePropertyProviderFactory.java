/*
 * Stateless Dagger factory shared through one static instance. Each get asks the module for a new
 * LocalStoragePropertyProvider and rejects a null result with NullPointerException.
 */
package jetbrains.datalore.platform.services.props;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LocalStoragePropertyProviderModule_ProvidePropertyProviderFactory implements Factory<PropertyProvider> {
  private static final LocalStoragePropertyProviderModule_ProvidePropertyProviderFactory INSTANCE = new LocalStoragePropertyProviderModule_ProvidePropertyProviderFactory();

  @Override
  public PropertyProvider get() {
    return providePropertyProvider();
  }

  public static LocalStoragePropertyProviderModule_ProvidePropertyProviderFactory create() {
    return INSTANCE;
  }

  public static PropertyProvider providePropertyProvider() {
    return Preconditions.checkNotNull(
        LocalStoragePropertyProviderModule.providePropertyProvider(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
