package jetbrains.ocelot.ot.model.protocol.server;

import java.util.Collection;

import jetbrains.ocelot.base.edt.EventDispatchThread;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

/**
 * Holders of models seen as {@link ModelAware}.
 */
public final class ModelAwareUtil {
  /**
   * The entity context of a wrapper context on the thread it is used from; roots are unloaded
   * through the context's loading peer.
   */
  public static ModelAware fromContext(WrapperContext context, EventDispatchThread edt) {
    return new ModelAware() {
      @Override
      public EventDispatchThread getEdt() {
        return edt;
      }

      @Override
      public EntityContext getModel() {
        // Read on each call, so it follows the context's current entity context.
        return context.getEntityContext();
      }

      @Override
      public void unloadRoots(Collection<EntityId> rootIds) {
        // Unloading goes through the loading peer, not the entity context.
        context.getLoadingPeer().unloadRoots(rootIds);
      }
    };
  }

  /**
   * Not to be instantiated.
   */
  private ModelAwareUtil() {
  }
}
