package jetbrains.datalore.platform.services.vfs.shared.model.api.persisters;

import jetbrains.datalore.base.json.persister.JsonPersister;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;
import jetbrains.ocelot.base.json.JsonNull;
import jetbrains.ocelot.base.json.JsonString;
import jetbrains.ocelot.base.json.JsonValue;

/**
 * An id as its "owner/internal" string: plain text as a {@link jetbrains.ocelot.base.persister.Persister},
 * a JSON string as a {@link JsonPersister}. Null stays null (JSON null).
 */
public final class VfsEntityIdPersister implements JsonPersister<VfsEntityId> {
  public static final VfsEntityIdPersister INSTANCE = new VfsEntityIdPersister();

  /**
   * Holds no state; use INSTANCE.
   */
  private VfsEntityIdPersister() {
  }

  @Override
  public String serialize(VfsEntityId value) {
    return value == null ? null : value.toStringId();
  }

  @Override
  public VfsEntityId deserialize(String value) {
    return value == null ? null : VfsEntityId.fromString(value);
  }

  @Override
  public JsonValue toJson(VfsEntityId value) {
    return value == null ? new JsonNull() : new JsonString(value.toStringId());
  }

  @Override
  public VfsEntityId fromJson(JsonValue value) {
    // Any JSON value other than a string reads as null rather than throwing, JSON null included.
    return value instanceof JsonString ? deserialize(((JsonString) value).getStringValue()) : null;
  }
}
