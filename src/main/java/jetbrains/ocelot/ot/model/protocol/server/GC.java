/*
 * Wires a GarbageCollector to a model container and an unload strategy. The server and
 * local-client variants tie its start and dispose to the owner's lifecycle events. The
 * wrapper-context variant starts it at once.
 */
package jetbrains.ocelot.ot.model.protocol.server;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import jetbrains.ocelot.base.edt.EventDispatchThread;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.protocol.OtServer;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

public final class GC {
  private static final Logger LOG = Logger.getLogger(GC.class.getName());
  private GC() {}

  /**
   * The server must be a DataHoldingOtServer, or IllegalStateException is thrown before anything
   * is set.
   */
  public static GarbageCollector install(final GarbageCollector garbageCollector, final OtServer server) {
    if (!(server instanceof DataHoldingOtServer)) {
      throw new IllegalStateException("no-data server " + server);
    }

    ModelAware container = ((DataHoldingOtServer) server).getModelAware();

    garbageCollector.setContainer(container);
    // Recomputed on every call from the current model: it picks each root entity the server
    // reports as unloadable.
    garbageCollector.setUnloadStrategy(model -> {
      Set<EntityId> rootIds = new HashSet<EntityId>();
      for (Entity root : model.getRootEntities()) {
        if (((DataHoldingOtServer) server).canUnload(root.getId())) {
          rootIds.add(root.getId());
        }
      }
      return rootIds;
    });

    // Starts the collector when the server starts, and disposes it on either close or kill.
    server.addLifecycleListener(new OtServer.LifecycleListener() {
      @Override
      public void onStart() {
        garbageCollector.start();
      }

      @Override
      public void onClose() {
        garbageCollector.dispose();
      }

      @Override
      public void onKill() {
        garbageCollector.dispose();
      }
    });

    LOG.info(garbageCollector + " has been installed to " + server);

    return garbageCollector;
  }

  public static GarbageCollector install(final GarbageCollector garbageCollector, final LocalClient localClient) {
    // Defaults to a strategy that unloads all roots.
    return install(garbageCollector, localClient, UnloadStrategies.unloadAll());
  }

  public static GarbageCollector install(final GarbageCollector garbageCollector, final LocalClient localClient, final UnloadStrategy strategy) {
    ModelAware container = localClient.getModelAware();
    
    garbageCollector.setContainer(container);
    // Roots that the local client reports as reconnecting are removed from whatever the strategy
    // chooses.
    garbageCollector.setUnloadStrategy(model -> localClient.filterOutReconnectingRoots(strategy.getRootsToUnload(model)));

    localClient.addLifecycleListener(new LocalClient.LifecycleListener() {
      @Override
      public void onConnect() {
        garbageCollector.start();
      }

      @Override
      public void onDispose() {
        garbageCollector.dispose();
      }
    });

    LOG.info(garbageCollector + " has been installed to " + localClient);

    return garbageCollector;
  }

  public static GarbageCollector install(final GarbageCollector garbageCollector, final WrapperContext context, EventDispatchThread edt,
                                               final UnloadStrategy unloadStrategy) {
    ModelAware modelAware = ModelAwareUtil.fromContext(context, edt);
    
    garbageCollector.setContainer(modelAware);
    garbageCollector.setUnloadStrategy(unloadStrategy);

    // Started at once, with no lifecycle listener, so nothing here ever disposes it.
    garbageCollector.start();

    return garbageCollector;
  }

}
