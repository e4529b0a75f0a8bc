package jetbrains.ocelot.ot.model.ot.persistence;

import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.ot.model.ot.Operation;

/**
 * Writes one class of operations under a tag; {@code serialize} returns null for an operation it does not take.
 */
public interface OperationPersister<ModelT> {
  String getTag();

  Class<?> getOpClass();

  /**
   * Return null to let the next persister of the kind try. The context adds the tag.
   */
  JsonArray serialize(OperationPersistenceContext ctx, Operation<ModelT> op);

  Operation<ModelT> deserialize(OperationPersistenceContext ctx, JsonArray json);
}
