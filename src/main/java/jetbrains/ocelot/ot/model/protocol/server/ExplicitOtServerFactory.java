/*
 * Creates an ExplicitOtServer over an entity context with a given configuration.
 */
package jetbrains.ocelot.ot.model.protocol.server;

import jetbrains.ocelot.ot.commons.configuration.Configuration;
import jetbrains.ocelot.ot.model.entity.EntityContext;

public interface ExplicitOtServerFactory {

  ExplicitOtServer createServer(EntityContext context, Configuration configuration);

}
