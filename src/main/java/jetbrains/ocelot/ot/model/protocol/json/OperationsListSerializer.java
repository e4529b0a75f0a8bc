package jetbrains.ocelot.ot.model.protocol.json;

import java.util.List;
import java.util.Map;

import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.ot.persistence.EntityIdPersistenceContext;
import jetbrains.ocelot.ot.model.entity.ot.persistence.EntityOperationsPersistenceContext;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.persistence.id.DefaultSelfUpdatingIdCompressor;
import jetbrains.ocelot.ot.model.ot.persistence.id.IdCompressor;

/**
 * Writes operations on the entity context as {@code [patch, [op, ...]]}, the patch being
 * {@code [id, shortcut, ...]}. A compressor that makes its own shortcuts (the client's) makes them
 * while writing, and the patch tells the other side the new ones; any other compressor only packs
 * the ids it knows, and the patch stays empty.
 */
public class OperationsListSerializer {
  private final IdCompressor myIdCompressor;
  private final EntityOperationsPersistenceContext myContext;

  public OperationsListSerializer(IdCompressor idCompressor) {
    myIdCompressor = idCompressor;
    myContext = new EntityOperationsPersistenceContext(new EntityIdPersistenceContext(idCompressor));
  }

  @SuppressWarnings("deprecation")
  public JsonArray serialize(List<Operation<EntityContext>> operations) {
    // Only a self-updating compressor makes new shortcuts while writing. Others only pack the ids
    // they already know.
    DefaultSelfUpdatingIdCompressor updating = myIdCompressor instanceof DefaultSelfUpdatingIdCompressor ? (DefaultSelfUpdatingIdCompressor) myIdCompressor : null;
    if (updating != null) {
      // Shortcuts made from here until the update ends are gathered for the patch.
      updating.startUpdate();
    }
    JsonArray ops = new JsonArray();
    JsonArray patch = new JsonArray();
    try {
      for (Operation<EntityContext> op : operations) {
        ops.add(myContext.serialize(EntityOperationsPersistenceContext.CONTEXT, op));
      }
    } catch (RuntimeException e) {
      // The update is ended before rethrowing, so the compressor is not left mid-update for the
      // next call.
      if (updating != null) {
        updating.finishUpdate(false);
      }
      throw e;
    }
    if (updating != null) {
      // Flattened to id, shortcut pairs, the layout the deserializer reads back.
      for (Map.Entry<String, String> e : updating.finishUpdateAndPopResult().entrySet()) {
        patch.add(e.getKey());
        patch.add(e.getValue());
      }
    }
    JsonArray result = new JsonArray();
    result.add(patch);
    result.add(ops);
    return result;
  }
}
