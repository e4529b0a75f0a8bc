package jetbrains.ocelot.ot.model.protocol.server;

import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.protocol.OtServer;

/**
 * A server that holds its roots in a model of its own and can unload those no one uses.
 */
public interface DataHoldingOtServer extends OtServer {
  boolean canUnload(EntityId rootId);

  /**
   * The model the server holds its roots in, with its thread.
   */
  ModelAware getModelAware();
}
