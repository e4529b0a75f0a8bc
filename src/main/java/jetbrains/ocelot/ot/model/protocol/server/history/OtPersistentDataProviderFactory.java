package jetbrains.ocelot.ot.model.protocol.server.history;

import jetbrains.ocelot.ot.commons.configuration.Configuration;
import jetbrains.ocelot.ot.model.entity.EntityContext;

/**
 * Makes the store of a server for its model; the configuration holds {@link DataProviderParameters}.
 */
public interface OtPersistentDataProviderFactory {
  /**
   * The configuration must hold every DataProviderParameters value, because none of them has a
   * default.
   */
  OtPersistentDataProvider create(EntityContext model, Configuration configuration);
}
