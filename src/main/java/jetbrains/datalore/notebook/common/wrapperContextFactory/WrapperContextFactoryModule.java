/*
 * Binds a context factory and a registry for each of two qualifiers, InputContext and
 * OutputContext. Each binding wraps the set of WrapperFactories marked by the matching qualifier
 * annotation. Every provider method returns a new ExtendableWrapperContextFactory, so the factory
 * and the registry for one context are separate objects over the same set of groups.
 */
package jetbrains.datalore.notebook.common.wrapperContextFactory;

import dagger.Module;
import dagger.Provides;

import java.util.Set;

import jetbrains.datalore.platform.services.qualifier.inputContext.InputContext;
import jetbrains.datalore.platform.services.qualifier.outputContext.OutputContext;
import jetbrains.ocelot.ot.model.wrapper.WrapperContextFactory;
import jetbrains.ocelot.ot.model.wrapper.WrapperContextFactoryRegistry;

@Module
public final class WrapperContextFactoryModule {
    /**
     * All provider methods are static, so the module is never instantiated.
     */
    private WrapperContextFactoryModule() {
    }

    /**
     * Both input bindings draw on the set gathered under InputWrapperFactories; the output
     * bindings use OutputWrapperFactories the same way.
     */
    @InputContext
    @Provides
    static WrapperContextFactory provideInputContextFactory(
            @InputWrapperFactories Set<WrapperFactories> inputWrapperFactories) {
        return new ExtendableWrapperContextFactory(inputWrapperFactories);
    }

    @InputContext
    @Provides
    static WrapperContextFactoryRegistry provideInputContextFactoryRegistry(
            @InputWrapperFactories Set<WrapperFactories> inputWrapperFactories) {
        return new ExtendableWrapperContextFactory(inputWrapperFactories);
    }

    @OutputContext
    @Provides
    static WrapperContextFactory provideOutputContextFactory(
            @OutputWrapperFactories Set<WrapperFactories> outputWrapperFactories) {
        return new ExtendableWrapperContextFactory(outputWrapperFactories);
    }

    @OutputContext
    @Provides
    static WrapperContextFactoryRegistry provideOutputContextFactoryRegistry(
            @OutputWrapperFactories Set<WrapperFactories> outputWrapperFactories) {
        return new ExtendableWrapperContextFactory(outputWrapperFactories);
    }
}
