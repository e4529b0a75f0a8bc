/*
 * Dagger factory that builds a new AppProperties on every get. It takes the PropertyProvider from
 * its injected Provider at that moment and passes it to the module's static method.
 */
package jetbrains.datalore.platform.services.props;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppPropertiesModule_ProvideAppPropertiesFactory implements Factory<AppProperties> {
  private final Provider<PropertyProvider> propertyProvider;

  public AppPropertiesModule_ProvideAppPropertiesFactory(Provider<PropertyProvider> propertyProvider) {
    this.propertyProvider = propertyProvider;
  }

  @Override
  public AppProperties get() {
    return provideAppProperties(propertyProvider.get());
  }

  public static AppPropertiesModule_ProvideAppPropertiesFactory create(
      Provider<PropertyProvider> propertyProvider) {
    return new AppPropertiesModule_ProvideAppPropertiesFactory(propertyProvider);
  }

  public static AppProperties provideAppProperties(PropertyProvider propertyProvider) {
    // If the module method returns null, this raises NullPointerException with the message below
    // instead of returning it.
    return Preconditions.checkNotNull(
        AppPropertiesModule.provideAppProperties(propertyProvider),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
