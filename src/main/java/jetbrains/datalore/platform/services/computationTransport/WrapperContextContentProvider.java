/*
 * Loads content straight from a supplied wrapper context, with no timeout and no GC schedule. Each
 * loaded entity is handed out inside a RegisteredRef, and removing that reference unloads the
 * entity's root. The context is borrowed rather than owned: dispose leaves it untouched, and the
 * getter exposes it to its owner.
 */
package jetbrains.datalore.platform.services.computationTransport;

import javax.annotation.Nonnull;

import jetbrains.datalore.platform.services.util.RegisteredRef;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.async.Asyncs;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityReference;
import jetbrains.ocelot.ot.model.wrapper.EntityWrapper;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

public class WrapperContextContentProvider implements ContentProvider {
    private final WrapperContext myWrapperContext;

    public WrapperContextContentProvider(@Nonnull WrapperContext wrapperContext) {
        myWrapperContext = wrapperContext;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <ContentT extends EntityWrapper<?>> Async<RegisteredRef<ContentT>> loadContent(@Nonnull final EntityId contentId) {
        // The loaded entity is wrapped in a RegisteredRef at once. The raw Async cast lets the
        // caller choose ContentT, and a wrong choice would surface only where the content is used.
        return (Async) myWrapperContext.loadEntity(new EntityReference(contentId))
                .flatMap(content -> Asyncs.constant(new RegisteredRef<>(content, new Registration() {
                    @Override
                    protected void doRemove() {
                        // Unloads only if the root is still present. This covers the case where
                        // the root was already unloaded elsewhere before the reference was
                        // removed.
                        if (myWrapperContext.getEntityContext().getRoot(contentId) != null) {
                            myWrapperContext.unloadRoot(contentId);
                        }
                    }
                })));
    }

    public WrapperContext getWrapperContext() {
        return myWrapperContext;
    }

    @Override
    public void dispose() {
        // the wrapper context is not disposed here
    }
}
