/*
 * Converts operations of one model kind to and from JSON arrays, recursing into composite and
 * annotated operations and handing leaves to persisters. Subclasses register those persisters per
 * kind through add. Ids go through the shared id context, looked up by kind. Serialize tries the
 * persisters in registration order; deserialize takes the first persister whose tag matches, after
 * checking n, c and an, so a persister with one of those tags is never reached when reading.
 */
package jetbrains.ocelot.ot.model.ot.persistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.ot.model.ot.AnnotatedOperation;
import jetbrains.ocelot.ot.model.ot.CompositeOperation;
import jetbrains.ocelot.ot.model.ot.NopOperation;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.persistence.id.IdPersistenceContext;

/**
 * Writes operations of each model kind as {@code [tag, payload]} through the persisters registered for the kind.
 * Nop ("n"), composite ("c", payload: the parts) and annotated ("an", payload: user, time, operation) operations
 * are written here for every kind.
 */
public class OperationPersistenceContext {
  private static final String NOP = "n";
  private static final String COMPOSITE = "c";
  private static final String ANNOTATED = "an";

  private final IdPersistenceContext myIdPersistenceContext;
  /**
   * Persisters per kind, kept in registration order; the element types are recovered by the cast
   * in persisters.
   */
  private final Map<ModelKind<?>, List<OperationPersister<?>>> myPersisters = new HashMap<>();

  public OperationPersistenceContext(IdPersistenceContext idPersistenceContext) {
    myIdPersistenceContext = idPersistenceContext;
  }

  protected final <ModelT> void add(ModelKind<ModelT> kind, OperationPersister<ModelT> persister) {
    // Adding the same persister twice lists it twice; the first match wins either way.
    myPersisters.computeIfAbsent(kind, k -> new ArrayList<>()).add(persister);
  }

  public IdPersistenceContext getIdPersistenceContext() {
    return myIdPersistenceContext;
  }

  public <IdT> String serializeId(ModelKind<IdT> kind, IdT id) {
    return myIdPersistenceContext.get(kind).serialize(id);
  }

  public <IdT> IdT deserializeId(ModelKind<IdT> kind, String value) {
    return myIdPersistenceContext.get(kind).deserialize(value);
  }

  public <ModelT> JsonArray serialize(ModelKind<ModelT> kind, Operation<ModelT> op) {
    JsonArray result = new JsonArray();
    if (op instanceof NopOperation) {
      // A nop has no payload element, so its array is just the tag.
      result.add(NOP);
      return result;
    }
    JsonArray payload = new JsonArray();
    if (op instanceof CompositeOperation) {
      result.add(COMPOSITE);
      for (Operation<ModelT> part : ((CompositeOperation<ModelT>) op).getOperations()) {
        payload.add(serialize(kind, part));
      }
    } else if (op instanceof AnnotatedOperation) {
      AnnotatedOperation<ModelT> annotated = (AnnotatedOperation<ModelT>) op;
      result.add(ANNOTATED);
      payload.add(annotated.getUserId());
      // The time is written as a decimal string rather than a JSON number, and read back with
      // Long.parseLong.
      payload.add(Long.toString(annotated.getTime()));
      payload.add(serialize(kind, annotated.getOperation()));
    } else {
      // The tag of the first persister that returns a non-null payload is written, and that
      // payload becomes the second element.
      for (OperationPersister<ModelT> persister : persisters(kind)) {
        payload = persister.serialize(this, op);
        if (payload != null) {
          result.add(persister.getTag());
          break;
        }
      }
      if (payload == null) {
        throw new IllegalArgumentException("No persister for " + op + " of kind " + kind);
      }
    }
    result.add(payload);
    return result;
  }

  public <ModelT> Operation<ModelT> deserialize(ModelKind<ModelT> kind, JsonArray json) {
    // The tag is read first; for a nop, element 1 is never read.
    String tag = json.getString(0);
    if (NOP.equals(tag)) {
      return new NopOperation<>();
    }
    JsonArray payload = json.getArray(1);
    if (COMPOSITE.equals(tag)) {
      List<Operation<ModelT>> parts = new ArrayList<>();
      for (int i = 0; i < payload.size(); i++) {
        parts.add(deserialize(kind, payload.getArray(i)));
      }
      return new CompositeOperation<>(parts);
    }
    if (ANNOTATED.equals(tag)) {
      // Payload order is user id, time string, nested operation array, the same order serialize
      // writes.
      return new AnnotatedOperation<>(payload.getString(0), Long.parseLong(payload.getString(1)), deserialize(kind, payload.getArray(2)));
    }
    for (OperationPersister<ModelT> persister : persisters(kind)) {
      if (persister.getTag().equals(tag)) {
        return persister.deserialize(this, payload);
      }
    }
    throw new IllegalArgumentException("Unknown operation tag " + tag + " of kind " + kind);
  }

  @SuppressWarnings("unchecked")
  private <ModelT> List<OperationPersister<ModelT>> persisters(ModelKind<ModelT> kind) {
    List<?> result = myPersisters.get(kind);
    // The cast holds because add files each persister under the kind with the same type parameter;
    // an unregistered kind gives an empty list, so deserialize then throws for any leaf tag.
    return result == null ? new ArrayList<>() : (List<OperationPersister<ModelT>>) result;
  }
}
