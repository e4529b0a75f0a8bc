/*
 * Persists ComputationId values by implementing only readId, which rebuilds an id from its string.
 * The rest of the conversion comes from NullableIdPersister.
 */
package jetbrains.datalore.platform.services.computation;

import jetbrains.ocelot.base.persister.Persister;
import jetbrains.ocelot.ot.model.ot.persistence.id.IdPersisters;

public class ComputationIdPersister extends IdPersisters.NullableIdPersister<ComputationId> {
  public static final Persister<ComputationId> INSTANCE = new ComputationIdPersister();

  @Override
  protected ComputationId readId(String value) {
    return new ComputationId(value);
  }
}
