/*
 * Dagger module that binds PropertyProvider to the local-storage-backed provider. Its private
 * constructor prevents instantiation.
 */
package jetbrains.datalore.platform.services.props;

import dagger.Module;
import dagger.Provides;

@Module
public final class LocalStoragePropertyProviderModule {

    @Provides
    public static PropertyProvider providePropertyProvider() {
        return new LocalStoragePropertyProvider();
    }

    private LocalStoragePropertyProviderModule() {
    }

}
