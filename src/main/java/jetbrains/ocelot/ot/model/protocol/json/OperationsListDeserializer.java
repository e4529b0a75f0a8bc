/*
 * Rebuilds a list of entity operations from a [patch, ops] array. The patch's alternating entries
 * become key/value pairs that are fed to the id compressor before any operation is read. This
 * order matters because the persistence context that reads the operations is built on that same
 * compressor, so it must already know them.
 */
package jetbrains.ocelot.ot.model.protocol.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.base.json.JsonValue;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.ot.persistence.EntityIdPersistenceContext;
import jetbrains.ocelot.ot.model.entity.ot.persistence.EntityOperationsPersistenceContext;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.persistence.id.IdCompressor;

/**
 * Reads what {@link OperationsListSerializer} writes: the patch's shortcuts are learned first, so
 * the operations that use them can be unpacked.
 */
public class OperationsListDeserializer {
  private final IdCompressor myIdCompressor;
  private final EntityOperationsPersistenceContext myContext;

  public OperationsListDeserializer(IdCompressor idCompressor) {
    myIdCompressor = idCompressor;
    myContext = new EntityOperationsPersistenceContext(new EntityIdPersistenceContext(idCompressor));
  }

  public List<Operation<EntityContext>> deserialize(JsonArray json) {
    JsonArray patch = json.getArray(0);
    // The flat patch is read two entries at a time, so ["k1","v1","k2","v2"] gives k1→v1 and
    // k2→v2; a repeated key keeps its last value, as HashMap.put replaces it.
    Map<String, String> shortcuts = new HashMap<>();
    for (int i = 0; i < patch.size(); i += 2) {
      shortcuts.put(patch.getString(i), patch.getString(i + 1));
    }
    // An empty patch, as written by a compressor that makes no shortcuts of its own, leaves the
    // compressor untouched.
    if (!shortcuts.isEmpty()) {
      myIdCompressor.updateWith(shortcuts);
    }
    List<Operation<EntityContext>> result = new ArrayList<>();
    // Operations come back in the order of the second array, one per element, each element taken
    // as a JSON array.
    for (JsonValue op : json.getArray(1)) {
      result.add(myContext.deserialize(EntityOperationsPersistenceContext.CONTEXT, (JsonArray) op));
    }
    return result;
  }
}
