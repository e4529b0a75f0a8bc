/*
 * Dagger module that supplies AppProperties built around whatever PropertyProvider the graph
 * binds. Its private constructor prevents instantiation.
 */
package jetbrains.datalore.platform.services.props;

import dagger.Module;
import dagger.Provides;

@Module
public final class AppPropertiesModule {

    @Provides
    static AppProperties provideAppProperties(PropertyProvider propertyProvider) {
        return new AppProperties(propertyProvider);
    }

    private AppPropertiesModule() {
    }
}
