package jetbrains.datalore.platform.services.computationTransport;

import jetbrains.datalore.platform.services.util.RegisteredRef;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.registration.Disposable;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.wrapper.EntityWrapper;

/**
 * Loads content roots by id. Each result is a RegisteredRef whose registration releases the loaded
 * content, so callers must remove it when done.
 */
@SuppressWarnings("UnusedReturnValue")
public interface ContentProvider extends Disposable {

    /**
     * @param contentId Id of content to load.
     * @return Async that will be resolved with the loaded content.
     */
    <ContentT extends EntityWrapper<?>> Async<RegisteredRef<ContentT>> loadContent(final EntityId contentId);

}
