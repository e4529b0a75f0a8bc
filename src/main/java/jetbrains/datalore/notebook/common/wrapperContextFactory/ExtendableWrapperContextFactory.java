/*
 * Combines several WrapperFactories groups into one. create makes a fresh WrapperContext, and
 * addFactories fills a given context by asking each group in the held collection to register its
 * own node and entity wrapper factories.
 */
package jetbrains.datalore.notebook.common.wrapperContextFactory;

import java.util.Collection;

import jetbrains.ocelot.ot.model.wrapper.WrapperContext;
import jetbrains.ocelot.ot.model.wrapper.WrapperContextFactory;
import jetbrains.ocelot.ot.model.wrapper.WrapperContextFactoryRegistry;

public final class ExtendableWrapperContextFactory implements WrapperContextFactory,
        WrapperContextFactoryRegistry {
    /**
     * Kept by reference, not copied, so groups added to the caller's collection later are applied
     * too.
     */
    private final Collection<WrapperFactories> myWrapperFactories;

    public ExtendableWrapperContextFactory(Collection<WrapperFactories> wrapperFactories) {
        myWrapperFactories = wrapperFactories;
    }

    @Override
    public WrapperContext create() {
        WrapperContext context = new WrapperContext();
        addFactories(context);
        return context;
    }

    @Override
    public void addFactories(WrapperContext context) {
        myWrapperFactories.forEach(it -> it.addFactories(context));
    }
}
